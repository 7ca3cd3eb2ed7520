package gaia.cu1.tools.coreselect;

/**
 * A node of a selection-expression tree: a constant, a variable, an operator or a function, with
 * its operands as children.
 */
public interface OpNode {

    /** Marks this node as a constant, which a parent may fold. */
    void markAsConst();

    void setArithmetic(boolean isArith);

    /** @return whether this node gives a number through evalArith */
    boolean isArithmetic();

    boolean isConst();

    void addChild(OpNode c);

    /** Appends the children after the existing ones. */
    void addChildren(OpNode... children);

    /** @return the numeric value of this node */
    double evalArith();

    /** @return the boolean value of this node */
    boolean evalLogic();

    /** @return the boolean value of this node tested against arg */
    boolean evalLogicWithArg(double arg);

    OpNode getChild(int n);

    int numberOfChildren();

    void setChildren(OpNode[] children);

    OpNode[] getChildren();

    OpNode getLastChild();

    void setValue(double value);

    /** @return whether every child is constant */
    boolean allChildrenConst();

    /** Folds the constant arithmetic subtrees below this node into literals. */
    void optimize();
}
