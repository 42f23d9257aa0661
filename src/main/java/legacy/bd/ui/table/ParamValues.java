package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ordered table of parameters keyed by name; rows are parameters, columns are label and value.
 * Typed getters convert a Number or a String value. Two tables are equal when they hold equal
 * parameters in the same order.
 */
public class ParamValues extends AbstractTableModel {
    private final List<ParamValue> params = new ArrayList<>();

    public ParamValue addParamValue(String name, Object value) {
        return addParamValue(name, name, value, null);
    }

    public ParamValue addParamValue(String name, String displayName, Object value) {
        return addParamValue(name, displayName, value, null);
    }

    /** Adds a parameter; one with the same name is replaced in place. */
    public ParamValue addParamValue(String name, String displayName, Object value, String group) {
        ParamValue pv = new ParamValue(name, displayName, value, group);
        ParamValue old = getByName(name);
        if (old != null) params.set(params.indexOf(old), pv);
        else params.add(pv);
        return pv;
    }

    /** A parameter whose value must be one of options. */
    public ParamValue addRestrictedParam(String name, Object[] options, Object defaultValue) {
        ParamValue pv = addParamValue(name, defaultValue);
        pv.setOptions(options.clone());
        return pv;
    }

    /** The parameter with that name, or null. */
    public ParamValue getByName(String name) {
        for (ParamValue pv : params) if (pv.getName().equals(name)) return pv;
        return null;
    }

    public boolean paramExists(String name) {
        return getByName(name) != null;
    }

    public Object getValue(String name) {
        return param(name).getValue();
    }

    public void setValue(String name, Object value) {
        param(name).setValue(value);
    }

    public double getDoubleValue(String name) {
        Object v = getValue(name);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
    }

    public int getIntValue(String name) {
        Object v = getValue(name);
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public String getStringValue(String name) {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    public boolean getBooleanValue(String name) {
        Object v = getValue(name);
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
    }

    /** Width hint for the label column of a view; there is no view here. */
    public void setNameFieldWidthPercentage(int percentage) {
    }

    /** Appends one element {@code <param name value selected/>} per parameter to parent. */
    public void save(Element parent) {
        for (ParamValue pv : params) {
            Element el = parent.getOwnerDocument().createElement("param");
            el.setAttribute("name", pv.getName());
            el.setAttribute("value", String.valueOf((Object) pv.getValue()));
            el.setAttribute("selected", String.valueOf(pv.isSelected()));
            parent.appendChild(el);
        }
    }

    /**
     * Sets each parameter named by a {@code <param>} child of parent, parsing the text as the class
     * of the current value; names not in this table are ignored.
     */
    public void restore(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"param".equals(n.getNodeName())) continue;
            Element el = (Element) n;
            ParamValue pv = getByName(el.getAttribute("name"));
            if (pv == null) continue;
            if (el.hasAttribute("selected")) pv.setSelected(Boolean.parseBoolean(el.getAttribute("selected")));
            if (el.hasAttribute("value")) pv.setValue(parse(el.getAttribute("value"), pv.getValue()));
        }
    }

    private static Object parse(String text, Object current) {
        if (current instanceof Integer) return Integer.valueOf(text.trim());
        if (current instanceof Double) return Double.valueOf(text.trim());
        if (current instanceof Boolean) return Boolean.valueOf(text.trim());
        return text;
    }

    private ParamValue param(String name) {
        ParamValue pv = getByName(name);
        if (pv == null) throw new IllegalArgumentException("No parameter " + name);
        return pv;
    }

    @Override
    public int getRowCount() {
        return params.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ParamValue pv = params.get(row);
        return column == 0 ? pv.getDisplayName() : pv.getValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParamValues && params.equals(((ParamValues) o).params);
    }

    @Override
    public int hashCode() {
        return params.hashCode();
    }
}
