package gaia.cu1.tools.coreselect;

/**
 * This class is used as a wrapper of real numbers. It represents a leaf in the expression tree 
 * 
 */
public class NumericLiteral extends BaseOperatorNode {

    /**
     * Constructor for a new empty node (NaN numeric literal)
     */
    public NumericLiteral() {
        this(Double.NaN);
        // A NaN literal must not fold, since evaluating it would throw.
        isConst = false; // Ignore this cause of the NaN value
    }
    
    /**
     * Constructor for a new node with a given value
     * @param val value of this node
     */
    public NumericLiteral(double val) {
        value = val;
        isArith = true;
        // Marking leaves constant lets a parent fold them.
        isConst = true; // Leafs are constant by definition
    }
    
}
