package yap.matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import yap.model.expression.BaseObject;

/**
 * Data structure for relational calculus with lists. Functions like a relation in a database.
 * 
 * Only lists of identical length may be inserted; rows and maps are additionally
 * checked for identical object classes.
 *
 */
public final class TupleSpace extends BaseObject implements Serializable, Iterator {

    /**
     * Column names.
     */
    private List names;

    /**
     * List of tuples.
     */
    private List<List> tuples;

    /**
     * Iterator.
     */
    private transient Iterator iterator;

    /**
     * Constructor.
     * @param name Name of the tuple space.
     * @param cols Initial column names. Can be null or empty.
     * @param r Lists to add. The first one is added as first column, each further one
     * is cross-multiplied as an unnamed column.
     */
    public TupleSpace(String name, List<String> cols, List... r) {
        super(name);
        names = new ArrayList<>();
        tuples = new ArrayList<>();
        // Columns are added before names are applied, so cols overrides the generated "Unnamed"
        // names by position and any extra names are appended.
        addColumns( r );
        iterator = null;
        if ( cols != null && ! cols.isEmpty() ) {
            for ( int i = 0; i < cols.size(); i++ ) {
                if( i < names.size() ) {
                    names.set(i, cols.get(i));
                } else {
                    names.add(cols.get(i));
                }
            }
        }
    }
    
    public TupleSpace(String name) {
        this(name, new ArrayList() );
    }

    /**
     * Adds a new relation to the table. Each list will be added as one column to the table.
     * @param r Relation so be added.
     */
    private void addColumns( List[] r ) {
        // The first list becomes one single-entry tuple per element. Every later list is crossed
        // with the tuples, so lists of sizes 2 and 3 give 6 tuples of length 2.
        for ( List h : r  ) {
            /* First column will be added as row. */
            if ( tuples.isEmpty() ) {
                addRow( h );
            } else {
                // The suffix is the tuple count at that moment, not the column index.
                addColumn( "Unnamed"+tuples.size(), h );
            }
        }
    }

    /**
     * Connect two relations, cross multiplying the second to each entry of the first.
     * @param dom Multiplicand, a list of tuples.
     * @param r Multiplier.
     * @return List of tuples, each a tuple of the multiplicand extended by one entry of the multiplier.
     */
    private static List cross( List dom, List r ) {
        List tmp = new ArrayList<>();
        for ( Object c : dom ) {
            for ( Object d : r ) {
                // Each result tuple is a fresh copy, so the source tuples are never changed.
                List v = new ArrayList<>( (List ) c );
                v.add( d );
                tmp.add(v);
            }
        }
        return tmp;
    }

    /**
     * Adds a new column to the table and updates the truth values by a cross
     * product with the new column.
     * @param n Column name to add.
     * @param r Column.
     */
    private void addColumn( String n, List r ) {
        names.add( n );
        // Crossing with an empty list leaves the table with no tuples at all.
        tuples = cross(tuples,r);
    }

    /**
     * Adding a relation entry (row) to the table.
     * @param h Entry to be added. New entry will be added as a referenced object.
     * @return TRUE if successfully added.
     */
    private boolean insertTuple( List h ) {
        // The length and duplicate checks apply only when the table already has tuples, so the
        // first tuple fixes the width. No class check is made here.
        if ( tuples.isEmpty() || ( h.size() == tuples.get(0).size() && ! containsTuple(h) ) ) {
            tuples.add( h );
            return true;
        }
        return false;
    }
    
    /**
     * Adds the given values as one tuple.
     * @param values Values of the tuple.
     * @return TRUE if successfully added.
     */
    public final boolean addTuple( Object... values ) {
        return insertTuple(new ArrayList( Arrays.asList(values) ));
    }
    
    /**
     * Adds the entry values of the given map, matched to the list of attributes
     * of this table. Note that the column titles of the table have to match the map keys.
     * @param m Map to add.
     * @return TRUE if successfully inserted.
     */
    public final boolean addMap( Map m ) {
        if ( tuples.isEmpty() || m.size() == tuples.get(0).size() ) {
            if ( names.isEmpty() ) {
                // Without column names the map is entered in its own iteration order, which is
                // unspecified for a HashMap.
                return insertRow( new ArrayList(m.values()) );
            } else {
                if ( names.size() == m.size() ) {
                    List l = new ArrayList(m.values());
                    for ( Object e : m.entrySet() ) {
                        // Each key must be a column name, and its value must have the same class
                        // as the first tuple's entry in that column. One mismatch rejects the
                        // whole map.
                        if (names.contains(((Map.Entry) e).getKey()) && (tuples.isEmpty() || ((Map.Entry) e).getValue().getClass() == tuples.get(0).get(names.indexOf(((Map.Entry) e).getKey())).getClass())) {
                            l.set(names.indexOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
                        } else {
                            return false;
                        }
                    }
                    if ( ! containsTuple(l) ) {
                        tuples.add(l);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Add a value list without column names.
     * @param r List to add.
     * @return TRUE if successfully inserted.
     */
    private boolean insertRow( List r ) {
        if (tuples.isEmpty()) {
            tuples.add(r);
            return true;
        } else if ( r.size() == tuples.get(0).size() ) {
            for ( int i = 0; i < r.size(); i++  ) {
                // Classes must match exactly, position by position, so subclasses are rejected
                // too. A null entry throws.
                if ( r.get(i).getClass() != tuples.get(0).get(i).getClass() ) {
                    return false;
                }
            }
            if ( ! containsTuple(r) ) {
                tuples.add( r );
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Add all entries from another relation.
     * @param r Relation to add.
     * @return Number of entries that were not contained before.
     */
    public final int addAll(TupleSpace r) {
        int c = 0;
        // This rewinds the iterator of the other table. Rows that insertRow rejects for width or
        // class are still counted.
        r.reset();
        while ( r.hasNext() ) {        
            List h = r.nextTuple();
            if ( ! containsTuple(h) ) {
                insertRow( h );
                c++;
            }
        }
        return c;
    }

    /**
     * Test whether the set contains a tuple.
     * @param h Array to test.
     * @return True if the set contains a long array with the same length and
     * entries as the argument.
     */
    public final boolean containsTuple( List h ) {
        // Tuples are compared by list equality, so order and element equality both matter.
        return tuples.contains(h);
    }
    
    /**
     * Add a new row or column to the table. If the table is empty, the entries
     * are added as rows, else as a new column.
     * @param n Name to add entry with.
     * @param r Relation vector to add. Can be empty.
     */
    public final void addNamed( String n, List r) {
        // On an empty table the name is added once, even though addRow creates one tuple for each
        // element.
        if ( tuples.isEmpty() ) {
            names.add( n );
            addRow( r );
        } else {
            addColumn( n, r );
        }
    }
    
    /**
     * Reset iterator to the first element of the table.
     */
    public final void reset() {
        iterator = tuples.iterator();
    }
    
    /**
     * Returns the truth value of the table.
     * @return True if the set is empty.
     */
    public final boolean isEmpty() {
        return tuples.isEmpty();
    }
    
    @Override
    public final boolean hasNext() {
        // The iterator is created lazily. Changing tuples after reset can make further iteration
        // fail with a concurrent modification exception.
        if ( iterator == null ) reset();
        return iterator.hasNext();
    }

    /**
     * Iterate through the list of relation tuples.
     * @return The next entry in the relation list, or the first one if RESET
     * was called before.
     */
    public final List nextTuple() {
        if ( iterator == null ) reset();
        return (List) iterator.next();
    }

    /**
     * Gives the next row as a map, advancing the iterator.
     * @return Next row, keyed by the column names.
     */
    public final Map currentMap() {
        Map m = new HashMap();
        List n = nextTuple();
        for ( int i = 0; i < n.size(); i++ ) {
            // This assumes there are at least as many names as entries in the tuple; otherwise it
            // throws.
            m.put( (String) names.get(i),n.get(i) );
        }
        return m;
    }

    /**
     * Getter for names.
     * @return List of names.
     */
    public final List getNames() {
        return names;
    }

    @Override
    public final String toString() {
        String r = "Tuple Space "+getName()+":";
        for ( List t : tuples ) {
            r += "\n\t"+t.toString();
        }
        return r;
    }

    /**
     * Adds all entries in a vector as individual (column) vectors.
     * @param row Vector to add.
     */
    private void addRow( List row ) {
        for ( Object r : row  ) {
            List l = new ArrayList();
            l.add(r);
            tuples.add(l);
        }
    }

    /**
     * Size of the table, i.e. number of tuples.
     * @return Number of rows.
     */
    public final int size() {
        return tuples.size();
    }

    /**
     * Filter the set based on a given criterion.
     * @param pred Binary predicate.
     * @return List value maps that evaluate to TRUE under the given predicate.
     */
    public final List filter( Predicate pred ) {
        List tmp = new ArrayList();
        for ( List h : tuples ) {
            Map m = new HashMap();
            for ( int i = 0; i < h.size(); i++ ) {
                // If there are fewer names than entries, this throws. Duplicate names overwrite
                // earlier values in the map.
                m.put(names.get(i), h.get(i));
            }
            if ( pred.test(m) ) {
                tmp.add( m );
            }
        }
        return tmp;
    }

    /**
     * Sort the set by the given index.
     * @param idx Index to sort by.
     */
    public final void sort(int idx) {
        // The sort column must hold Integer values, or the comparator throws a ClassCastException.
        tuples.sort( new IndexComparator(this,idx) );
    }

    @Override
    public final Object next() {
        return nextTuple();
    }
}
