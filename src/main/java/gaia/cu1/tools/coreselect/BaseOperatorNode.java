package gaia.cu1.tools.coreselect;

/**
 * Abstract class for all the operator nodes
 * 
 * It has partial implementation for most of the methods defined in {@link OpNode}.
 * 
 */
public abstract class BaseOperatorNode implements OpNode {

	/** For nodes that represent a constant value */
	protected double value = Double.NaN;
	/** Children nodes */
	protected OpNode[] ch = null;
	/** Whether we have a constant node or not */
	protected boolean isConst = false;
	/** Behaves as an arithmetic operator */
	protected boolean isArith = true;

    @Override
    public void markAsConst() {
        this.isConst = true;
    }
    
    @Override
    public void setArithmetic(boolean isArith) {
        this.isArith = isArith;
    }
    
    @Override
    public boolean isArithmetic() {
        return this.isArith;
    }
    
    @Override
    public boolean isConst() {
        return this.isConst;
    }
    
    @Override
    public void addChild(OpNode c) {
        addChildren(c);
    }
    
    @Override
    public void addChildren(OpNode... children) {
        // Create new array with the appropriate size
        int numberNodes = children.length;
        if (ch != null) {
            numberNodes += ch.length;
        }
        // Existing children stay first. With 2 old and 3 new children, the new ones take indices 2
        // to 4.
        OpNode[] newCh = new OpNode[numberNodes];
        
        int i = 0;
        // Copy all elements in the previous array
        if (ch != null) {
            System.arraycopy(ch, 0, newCh, 0, ch.length);
            i += ch.length;
        }
        
        // Insert the new children
        for (int j = i; j < numberNodes; j++) {
            newCh[j] = children[j-i];
        }
        
        // Assign the new array
        ch = newCh;
    }
    
    @Override
    public double evalArith() {
        // NaN marks a node without a value, so evaluating it arithmetically fails instead of
        // returning NaN.
        if (!Double.isNaN(value)) {
            return value;
        }
        
        throw new IllegalArgumentException("Invalid argument");
    }
    
    @Override
    public boolean evalLogic() {
        // Any set value counts as true, including 0.
        if (!Double.isNaN(value)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean evalLogicWithArg(double arg) {
        // An unset value gives false whatever the argument.
        if (!Double.isNaN(value)) {
            return value != arg;
        }
        
        return false;
    }

    @Override
    public OpNode getChild(int n) {
        return ch[n];
    }

    @Override
    public int numberOfChildren() {
        return ((ch != null) ? ch.length : 0);
    }
    
    @Override
    public void setChildren(OpNode[] children) {
        // The array is stored as given, so the caller and this node share it.
        this.ch = children;
    }
    
    @Override
    public OpNode[] getChildren() {
        return this.ch;
    }

    @Override
    public OpNode getLastChild() {
        // Requires at least one child. Without children, ch is null or empty and this throws.
        return ch[ch.length-1];
    }
    
    @Override
    public void setValue(double value) {
        this.value = value;
    }
    
    @Override
    public boolean allChildrenConst() {
        if (this.ch == null) {
            // A node without children passes, which lets leaves count as foldable.
            return true;
        }
        
        for (OpNode child : ch) {
            if (!child.isConst()) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public void optimize() {
        if (ch != null) {
            for (int i = 0; i < ch.length; i++) {
                // Children are optimized first, so nested constant subtrees fold from the bottom
                // up.
                ch[i].optimize();

                // Fold constant arithmetic subtrees into a single literal
                if (ch[i].isConst() && ch[i].allChildrenConst() && ch[i].isArithmetic()) {
                	ch[i] = new NumericLiteral(ch[i].evalArith());
                }
            }
        }
    }
}
