/*
 * Builds expression-tree nodes over 3-d vectors: element access, dot and cross products, norm,
 * sum, difference, scaling, negation and division by a number. Each constructor computes the
 * result once when every operand reports itself constant, and marks the node constant. Otherwise
 * it keeps the operands as children and recomputes on every call. Nodes yielding a number answer
 * evalArith from the cached value or from the children. Nodes yielding a vector answer getVector
 * by refilling their own vec field, so for non-constant nodes the returned object changes on the
 * next call.
 */
package gaia.cu1.tools.coreselect;

import gaia.cu1.tools.numeric.algebra.GVector3d;

public interface VectorFunctors {

  /**
   * Picks one component of a vector; the index expression is cast to int, so an index of 2.7
   * truncates to 2.
   */
  public static class GetElement extends VectorNode {
    public GetElement(VectorNode v1, OpNode c1) {
      if (v1.isConst && c1.isConst()) {
        value = v1.getVector().get((int)c1.evalArith());
        isConst = true;
      } else {
        this.addChildren(v1, c1);
        this.setArithmetic(true);
      }
    }
    @Override
    public double evalArith(){
      // Children keep constructor order: ch[0] is the vector node, ch[1] the index expression.
      if (!isConst) return ((VectorNode)ch[0]).getVector().get((int)ch[1].evalArith());
      return value;
    }
  }
  
  
  /**
   * Dot product of two vector operands, folded to a single number when both are constant.
   */
  public static class ScalarProduct extends VectorNode {
    public ScalarProduct(VectorNode v1, VectorNode v2) {
      if (v1.isConst && v2.isConst) {
        value = v1.getVector().dot(v2.getVector());
        isConst = true;
      } else {
        this.addChildren(v1,v2 );
        this.setArithmetic(true);
      }
    }
    @Override
    public double evalArith(){
      if (!isConst) return ((VectorNode)ch[0]).getVector().dot(((VectorNode)ch[1]).getVector());
      return value;
    }
  }
  
  public static class Norm extends VectorNode {
    public Norm(VectorNode v1) {
      if (v1.isConst) {
        value = v1.getVector().norm();
        isConst = true;
      } else {
        this.addChild(v1);
      }
    }
    @Override
    public double evalArith(){
      if (!isConst) return  ((VectorNode)ch[0]).getVector().norm();
      return value;
    }
  }
  
  public static class CrossProduct extends VectorNode {
    public CrossProduct(VectorNode v1, VectorNode v2) {
      if (v1.isConst && v2.isConst) {
        vec = GVector3d.cross(v1.getVector(), v2.getVector());
        isConst = true;
      } else {
        this.addChildren(v1,v2);
      }
      
    }
    /**
     * The first operand's components are copied into vec before the in-place cross, so the first
     * child's own vector is not altered; operand order matters because swapping it flips the sign.
     */
    @Override
    public GVector3d getVector(){
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.cross(((VectorNode)ch[1]).getVector() );
      }
      return vec;
    }
  }
  
  /**
   * The result is the first argument minus the second, so Subtraction(a, b) gives a - b, matching
   * ch[0] minus ch[1] in getVector.
   */
  public static class Subtraction extends VectorNode {
    public Subtraction(VectorNode l2, VectorNode l1) {
      if (l2.isConst && l1.isConst) {
        vec = GVector3d.sub(l2.getVector(), l1.getVector());
        isConst = true;
      } else {
        this.addChildren(l2,l1);
      }
    }
    @Override
    public GVector3d getVector(){
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.sub(((VectorNode)ch[1]).getVector() );
      }
      return vec;
    }
  }
  
  public static class Summation extends VectorNode {
    public Summation(VectorNode l2, VectorNode l1) {
      if (l2.isConst && l1.isConst) {
        vec = GVector3d.add(l2.getVector(), l1.getVector());
        isConst = true;
      } else {
        this.addChildren(l2,l1);
      }
    }
    @Override
    public GVector3d getVector(){
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.add(((VectorNode)ch[1]).getVector() );
      }
      return vec;
    }
  }
  
  /*
   * Scaling and negation
   */
  public static class MultArrayByNumber extends VectorNode {
    public MultArrayByNumber(VectorNode l, OpNode num) {
      if (l.isConst && num.isConst()) {
        // Scales a fresh copy so the constant operand's own vector keeps its values.
        vec = new GVector3d(l.getVector()).scale(num.evalArith());
        isConst = true;
      } else {
        this.addChildren(l,num);
        this.setArithmetic(true);
      }
    }
    @Override
    public GVector3d getVector(){
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.scale(ch[1].evalArith());
      }
      return vec;
    }
  }
  
 /**
  * Negation is scaling by -1.0, so (1, -2, 3) becomes (-1, 2, -3).
  */
 public static class NegativeArray extends VectorNode {
    public NegativeArray(VectorNode l ) {
      if (l.isConst) {
        vec = new GVector3d(l.getVector()).scale(-1.0);
        isConst = true;
      } else {
        this.addChildren(l);
        this.setArithmetic(true);
      }
    }
    @Override
    public GVector3d getVector(){
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.scale(-1.0);
      }
      return vec;
    }
  }
  
  public static class DivArrayByNumber extends VectorNode {
    public DivArrayByNumber(VectorNode l, OpNode num) {
      if (l.isConst && num.isConst()) {
        // Division is done as scaling by the reciprocal, so dividing by 2 multiplies each
        // component by 0.5.
        vec = new GVector3d(l.getVector()).scale(1.0 / num.evalArith());
        isConst = true;
      } else {
        this.addChildren(l,num);
        this.setArithmetic(true);
      }
    }
    @Override
    public GVector3d getVector(){
      // The divisor is re-evaluated on each call, so a non-constant divisor is read fresh every
      // time.
      if (!isConst){
        GVector3d l=((VectorNode)ch[0]).getVector();
        vec.set(l.x(), l.y(), l.z());
        vec.scale(1.0 / ch[1].evalArith());
      }
      return vec;
    }
  }
  


}
