/*
 * Checks the symbol table: adding a name that is already present keeps the first node, an unknown
 * name looks up as null, and clear empties the table. A merge copies only the names the receiver
 * lacks and returns the receiver itself.
 */
package gaia.cu1.tools.coreselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SymbolTableTest {

    @Test
    public void addKeepsTheFirstNodeOfASymbol() {
        SymbolTable tab = new SymbolTable();
        assertTrue(tab.isEmpty());
        OpNode x = new NumericLiteral();
        tab.add("x", x);
        // The second add for "x" is ignored, so the count stays at 1.
        tab.add("x", new NumericLiteral(1));
        assertSame(x, tab.getOpNode("x"));
        assertNull(tab.getOpNode("y"));
        assertEquals(1, tab.getNumSyms());
        tab.clear();
        assertTrue(tab.isEmpty());
    }

    @Test
    public void mergeAddsNewSymbolsAndKeepsOwnOnClash() {
        OpNode x = new NumericLiteral(1);
        OpNode y = new NumericLiteral(2);
        SymbolTable tab = new SymbolTable();
        tab.add("x", x);
        SymbolTable other = new SymbolTable();
        other.add("x", new NumericLiteral(3));
        other.add("y", y);

        // mergeWith returns the receiver rather than a new table, so calls can be chained.
        assertSame(tab, tab.mergeWith(other));
        assertSame(x, tab.getOpNode("x"));
        assertSame(y, tab.getOpNode("y"));
        assertEquals(2, tab.getNumSyms());
        assertEquals(2, tab.getNodes().length);
        // The merge leaves the other table with both of its own entries.
        assertEquals(2, other.getSymbols().length);
    }
}
