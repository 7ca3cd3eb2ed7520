package gaia.cu1.tools.coreselect;

import gaia.cu1.tools.numeric.algebra.GVector3d;

/**
 * A node whose value is a three-dimensional vector. It is not arithmetic unless a subclass says
 * so, so optimize() never folds it into a {@link NumericLiteral}. The leaves are {@link Constant}
 * and {@link Components}; the operators are in {@link VectorFunctors}.
 */
public abstract class VectorNode extends BaseOperatorNode {

    /** The vector of this node, never null */
    protected GVector3d vec = new GVector3d();

    protected VectorNode() {
        isArith = false;
    }

    /**
     * @return the vector of this node
     */
    public GVector3d getVector() {
        return vec;
    }

    /**
     * A constant vector leaf.
     */
    public static class Constant extends VectorNode {
        /**
         * @param v the vector, kept (not copied)
         */
        public Constant(GVector3d v) {
            vec = v;
            isConst = true;
        }
    }

    /**
     * A vector leaf made of three scalar nodes, read on every call of getVector. It is constant
     * when all three are.
     */
    public static class Components extends VectorNode {
        public Components(OpNode x, OpNode y, OpNode z) {
            addChildren(x, y, z);
            isConst = allChildrenConst();
        }

        @Override
        public GVector3d getVector() {
            vec.set(ch[0].evalArith(), ch[1].evalArith(), ch[2].evalArith());
            return vec;
        }
    }
}
