package gaia.cu1.tools.coreselect;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymbolTable {

    private static final Logger logger = LoggerFactory.getLogger(SymbolTable.class);

    /**
     * A HashMap keeps no order, so getSymbols, getNodes and toString list entries in no fixed
     * order.
     */
    private final HashMap<String, OpNode> symbols = new HashMap<String, OpNode>();

    /**
     * Must stay equal to symbols.size(); only add and clear change it.
     */
    private int numSyms = 0; // Number of ids in table.

    /**
     * Get the Node associated with the symbol id.
     *
     * @param symbol the symbol id
     * @return the Node associated with the id or <code>null</code> if the id
     * does not have an associated value.
     */
    public OpNode getOpNode(String symbol) {
        return symbols.get(symbol);
    }

    /**
     * Add a new id to this symbol table. If a value is already associated with
     * the id, then this call does not alter the table.
     *
     * @param symbol id of the symbol to add.
     * @param node The node to associate to the id
     */
    public void add(String symbol, OpNode node) {
        // The first node stored for a symbol wins. Because containsKey is used, a symbol stored
        // with a null node still blocks later adds.
        if (!symbols.containsKey(symbol)) {
            symbols.put(symbol, node);
            ++numSyms;
        }
    }

    /**
     * Merges two symbol tables returning the merged symbol table. If the symbol
     * already exists in the table no changes are made to the table. This table
     * is modified as opposed to the tab parameter.
     *
     * @param tab the table to be merged, is not modified after merge
     * @return the merged symbol table
     */
    public SymbolTable mergeWith(SymbolTable tab) {
        for (Map.Entry<String, OpNode> entry : tab.symbols.entrySet()) {
            OpNode op = getOpNode(entry.getKey());

            // On a clash this table's node is kept and the node from tab is dropped.
            if (op != null) {
                logger.warn("Key {} found in both symbol tables - ignoring", entry.getKey());
                continue;
            }

            // The node object itself is stored, so both tables then share it.
            add(entry.getKey(), entry.getValue());
        }
        // Returns this table so that calls can be chained.
        return this;
    }

    /**
     * Get a list of all the symbols in the table.
     *
     * @return the list of symbols, empty if the table is empty
     */
    public String[] getSymbols() {
        Set<String> keySet = symbols.keySet();
        // Returns a new array, which later changes to the table do not affect.
        return keySet.toArray(new String[keySet.size()]);
    }
    
    public OpNode[] getNodes() {
    	Collection<OpNode> opNodeSet = symbols.values();
        return opNodeSet.toArray(new OpNode[opNodeSet.size()]);
    }

    /**
     * Clear/Reset the table
     */
    public void clear() {
        symbols.clear();
        numSyms = 0;
    }

    /**
     * Get the number of ids in this symbol table.
     *
     * @return the number of ids in this symbol table.
     */
    public int getNumSyms() {
        return numSyms;
    }

    /**
     * Get whether the symbol table is empty. The table is empty if there are no
     * identifiers stored in it.
     *
     * @return is the symbol table empty
     */
    public boolean isEmpty() {
        return numSyms == 0;
    }

    /**
     * Return a string representation of the symbol table.
     *
     * @return symbol table string representation
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isEmpty()) {
            sb.append("Symbol table is empty");
        } else {
            sb.append("Symbol table:\n");

            String[] syms = getSymbols();
            int n=0;
            for (n = 0; n < syms.length; n++) {
                sb.append(syms[n]);
                sb.append('\n');
            }

        }
        return sb.toString();
    }

}
