/*
 * Tests the vector operator nodes. When every operand is constant, a node computes its result at
 * construction and reports isConst. When an operand is variable, the node reads its operands again
 * on each evaluation. Some tests also check that evaluating a node never alters its operand
 * vectors.
 */
package gaia.cu1.tools.coreselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gaia.cu1.tools.coreselect.VectorFunctors.CrossProduct;
import gaia.cu1.tools.coreselect.VectorFunctors.DivArrayByNumber;
import gaia.cu1.tools.coreselect.VectorFunctors.GetElement;
import gaia.cu1.tools.coreselect.VectorFunctors.MultArrayByNumber;
import gaia.cu1.tools.coreselect.VectorFunctors.NegativeArray;
import gaia.cu1.tools.coreselect.VectorFunctors.Norm;
import gaia.cu1.tools.coreselect.VectorFunctors.ScalarProduct;
import gaia.cu1.tools.coreselect.VectorFunctors.Subtraction;
import gaia.cu1.tools.coreselect.VectorFunctors.Summation;
import gaia.cu1.tools.numeric.algebra.GVector3d;

public class VectorFunctorsTest {

    /**
     * Wraps a fixed three-component vector in a constant leaf node.
     */
    private static VectorNode c(double x, double y, double z) {
        return new VectorNode.Constant(new GVector3d(x, y, z));
    }

    private static NumericLiteral n(double v) {
        return new NumericLiteral(v);
    }

    /**
     * Compares each component of the node's vector within 1e-12.
     */
    private static void assertVector(double x, double y, double z, VectorNode node) {
        GVector3d v = node.getVector();
        assertEquals(x, v.x(), 1e-12);
        assertEquals(y, v.y(), 1e-12);
        assertEquals(z, v.z(), 1e-12);
    }

    @Test
    public void constantOperandsFoldAtConstruction() {
        // 1*4 + 2*5 + 3*6 = 32.
        OpNode dot = new ScalarProduct(c(1, 2, 3), c(4, 5, 6));
        assertTrue(dot.isConst());
        assertEquals(32.0, dot.evalArith(), 0.0);
        assertEquals(5.0, new Norm(c(3, 4, 0)).evalArith(), 1e-12);
        // An index of 1.9 selects the element at index 1, which is 2, so the index is truncated,
        // not rounded.
        assertEquals(2.0, new GetElement(c(1, 2, 3), n(1.9)).evalArith(), 0.0);
        // (2*6 - 3*5, 3*4 - 1*6, 1*5 - 2*4) = (-3, 6, -3).
        VectorNode cross = new CrossProduct(c(1, 2, 3), c(4, 5, 6));
        assertTrue(cross.isConst());
        assertVector(-3, 6, -3, cross);
        assertVector(3, 3, 3, new Subtraction(c(4, 5, 6), c(1, 2, 3)));
        assertVector(5, 7, 9, new Summation(c(4, 5, 6), c(1, 2, 3)));
        assertVector(2, 4, 6, new MultArrayByNumber(c(1, 2, 3), n(2)));
        assertVector(-1, -2, -3, new NegativeArray(c(1, 2, 3)));
        assertVector(0.5, 1, 1.5, new DivArrayByNumber(c(1, 2, 3), n(2)));
        assertVector(1, 2, 3, new VectorNode.Components(n(1), n(2), n(3)));
    }

    @Test
    public void variableOperandsAreReadOnEveryCall() {
        // These literals are created without a value. As the asserts show, a node built on them is
        // not constant, even after setValue gives them one.
        NumericLiteral x = new NumericLiteral();
        NumericLiteral k = new NumericLiteral();
        VectorNode v = new VectorNode.Components(x, n(2), n(3));
        assertFalse(v.isConst());
        x.setValue(1);
        k.setValue(1);
        VectorNode w = c(4, 5, 6);

        OpNode dot = new ScalarProduct(v, w);
        OpNode norm = new Norm(v);
        OpNode elem = new GetElement(v, k);
        // Adding the zero vector gives a second operand that is constant but is not a plain
        // constant leaf.
        VectorNode cross = new CrossProduct(v, new Summation(w, c(0, 0, 0)));
        VectorNode sub = new Subtraction(w, v);
        VectorNode sum = new Summation(v, w);
        VectorNode mult = new MultArrayByNumber(v, k);
        VectorNode neg = new NegativeArray(v);
        VectorNode div = new DivArrayByNumber(v, k);
        assertFalse(cross.isConst() || mult.isConst() || elem.isConst());

        // a vector node is no arithmetic leaf: optimize keeps the constant Summation
        cross.optimize();
        assertTrue(cross.getChild(1) instanceof Summation);

        // From here on v is (0, 2, 3) and k is 2. The dot product is 2*5 + 3*6 = 28, the norm is
        // sqrt(4 + 9), and the element at index 2 is 3. The cross product with (4, 5, 6) is (2*6 -
        // 3*5, 3*4 - 0, 0 - 2*4) = (-3, 12, -8).
        x.setValue(0);
        k.setValue(2);
        assertEquals(28.0, dot.evalArith(), 0.0);
        assertEquals(Math.sqrt(13), norm.evalArith(), 1e-12);
        assertEquals(3.0, elem.evalArith(), 0.0);
        assertVector(-3, 12, -8, cross);
        assertVector(4, 3, 3, sub);
        assertVector(4, 7, 9, sum);
        assertVector(0, 4, 6, mult);
        assertVector(0, -2, -3, neg);
        assertVector(0, 1, 1.5, div);
        // the operands are left unchanged
        assertVector(0, 2, 3, v);
        assertVector(4, 5, 6, w);
    }
    @Test
    public void getElementFoldsOnlyWhenTheIndexIsConstantToo() {
        NumericLiteral k = new NumericLiteral();
        // Built while k has no value, so the node cannot fold the index.
        OpNode unset = new GetElement(c(10, 20, 30), k);
        assertFalse(unset.isConst());
        k.setValue(0);
        // Although k holds 0 at construction, g still returns the element at index 2 after k
        // changes. A literal given its value with setValue is therefore read on each call, not
        // folded.
        OpNode g = new GetElement(c(10, 20, 30), k);
        k.setValue(2);
        assertEquals(30.0, g.evalArith(), 0.0);
        assertEquals(30.0, unset.evalArith(), 0.0);
    }

    @Test
    public void scalarProductOverUnsetVariablesWaitsForTheirValues() {
        NumericLiteral x = new NumericLiteral();
        NumericLiteral y = new NumericLiteral();
        // The values are set only after construction, and the product is 4*1 + 5*2 + 1*3 = 17.
        OpNode dot = new ScalarProduct(new VectorNode.Components(x, y, n(1)), c(1, 2, 3));
        x.setValue(4);
        y.setValue(5);
        assertEquals(17.0, dot.evalArith(), 0.0);
    }

    @Test
    public void foldingLeavesTheOperandUnchanged() {
        GVector3d g = new GVector3d(1, 2, 3);
        // The same constant node feeds several operators, so an operator that folded by changing
        // its operand in place would break the later asserts.
        VectorNode c = new VectorNode.Constant(g);
        assertVector(3, 6, 9, new Summation(c, new MultArrayByNumber(c, n(2))));
        assertVector(-1, -2, -3, new NegativeArray(c));
        assertVector(0.5, 1, 1.5, new DivArrayByNumber(c, n(2)));
        assertVector(1, 2, 3, c);
    }
}
