/*
 * Matrix.parse reads a block of column keys, then rows of the form key: values, all separated by
 * semicolons, into elements of the given type. The tests check row and column keys, element
 * lookup, column-wise search and parse errors.
 */
package yap.matrix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Distances and Weights blocks of a model are parsed into matrices. */
class MatrixTest {

    @Test
    void distancesBlockGivesKeyedNumbers() throws IOException {
        // The first segment names the columns, and each later segment names a row and lists its
        // values in column order.
        Matrix m = Matrix.parse(Double.class, "safmod", "normal slow stop; normal: 0 1 2; slow: 1 0 1; stop: 2 1 0.5");
        assertEquals("safmod", m.getName());
        assertEquals(List.of("normal", "slow", "stop"), m.getRowKeys());
        assertEquals(List.of("normal", "slow", "stop"), m.getColumnKeys());
        assertEquals(2.0, m.getElement("normal", "stop"));
        assertEquals(0.5, m.getElement("stop", "stop"));
    }

    @Test
    void weightsBlockKeepsTextAndItsName() throws IOException {
        // With String elements, values are kept as text. The single column key prod serves every
        // row.
        Matrix m = Matrix.parse(String.class, "rewards", "prod; normal: 3; slow: 2; stop: 0");
        assertEquals("rewards", m.getName());
        assertEquals("2", m.getElement("slow", "prod"));
        assertEquals(3, m.getRowCount());
    }

    @Test
    void invalidElementStopsParsing() {
        // { is not a number, so parsing fails with IOException rather than storing a value.
        assertThrows(IOException.class, () -> Matrix.parse(Double.class, "bad", "a b; a: 0 {; b: 1 0"));
        // This block is well formed, yet Integer elements still make parsing fail.
        assertThrows(IOException.class, () -> Matrix.parse(Integer.class, "bad", "a; a: 0"));
    }

    @Test
    void columnSearchesUseTheGivenColumn() throws IOException {
        // Three rows but only two columns. Column 1 holds 1, 9 and 4, so the maximum 9 is at row
        // index 1 and the minimum is 1.
        Matrix m = Matrix.parse(Double.class, "safmod", "a b; a: 5 1; b: 2 9; c: 7 4");
        assertEquals(9.0, m.getMaxElement(1));
        assertEquals(1.0, m.getMinElement(1));
        assertEquals(1, m.indexOfMax(1));
    }

    @Test
    void tupleSpaceSerializesAfterIterating() throws IOException {
        // The TupleSpace is advanced through hasNext first, and writing it afterwards must not
        // throw.
        TupleSpace t = new TupleSpace("Activities", List.of("act"), List.of("weld", "hold"));
        assertTrue(t.hasNext());
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(t);
    }
}
