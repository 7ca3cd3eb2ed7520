/*
 * Tests constant folding and evaluation of expression nodes. sum builds an operator node that adds
 * its first two children and is marked constant. optimize should then replace a tree of such nodes
 * with a single literal. Variable literals must stay in place and stay settable, so later
 * evaluation sees their values. A literal that is never set should make the circle's evaluation
 * throw.
 */
package gaia.cu1.tools.coreselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseOperatorNodeTest {

    /** a + b, the way a parser's operator node computes it */
    private static OpNode sum(OpNode a, OpNode b) {
        OpNode n = new BaseOperatorNode() {
            @Override
            public double evalArith() {
                return ch[0].evalArith() + ch[1].evalArith();
            }
        };
        n.addChildren(a, b);
        // Without this mark, optimize would keep the operator node, and the instanceof check below
        // would fail.
        n.markAsConst();
        return n;
    }

    @Test
    public void foldsConstantsAndEvaluatesWithVariables() {
        OpNode x = new NumericLiteral();
        OpNode y = new NumericLiteral();
        OpNode circle = new RegionFunc.Circle();
        circle.addChildren(new NumericLiteral(0), new NumericLiteral(0),
            sum(sum(new NumericLiteral(1), new NumericLiteral(1)), new NumericLiteral(3)));
        // addChild and addChildren both append: x lands at index 3 and y last.
        circle.addChild(x);
        circle.addChildren(y);
        circle.optimize();

        assertTrue(circle.getChild(2) instanceof NumericLiteral);
        assertEquals(5.0, circle.getChild(2).evalArith(), 0.0);
        assertSame(x, circle.getChild(3));
        assertSame(y, circle.getLastChild());
        // 3² + 4² = 25 = 5², so the point lies on the circle and counts as inside.
        x.setValue(3);
        y.setValue(4);
        assertTrue(circle.evalLogic());
        // 3² + 4.1² = 25.81 exceeds 25, so the point falls outside.
        y.setValue(4.1);
        assertFalse(circle.evalLogic());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unsetLiteralFailsToEvaluate() {
        NumericLiteral unset = new NumericLiteral();
        assertFalse(unset.isConst());
        assertFalse(unset.evalLogic());
        assertFalse(unset.evalLogicWithArg(1));
        assertTrue(new NumericLiteral(0).evalLogic());
        assertFalse(new NumericLiteral(1).evalLogicWithArg(1));

        OpNode circle = new RegionFunc.Circle();
        circle.addChildren(new NumericLiteral(0), new NumericLiteral(0), new NumericLiteral(1),
            new NumericLiteral(0), unset);
        // Only this call may throw; the literal checks above must pass first for the test to reach
        // it.
        circle.evalLogic();
    }
}
