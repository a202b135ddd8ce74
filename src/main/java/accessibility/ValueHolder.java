/*
 * Holds one object reference, fixed at construction and readable by field or getter.
 */
package accessibility;

public class ValueHolder {

    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
