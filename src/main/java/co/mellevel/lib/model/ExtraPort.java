/*
 * Concrete Port with no fields or constructor of its own; every value starts at Port's defaults.
 */
package co.mellevel.lib.model;

public class ExtraPort extends Port {
    private static final long serialVersionUID = 1L;
}
