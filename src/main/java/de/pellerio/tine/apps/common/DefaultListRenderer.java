/*
 * Renders list cells in two stages: valueMapper turns the raw cell value into a T, and
 * valueTransformer turns that T into what the inherited renderer displays. An optional
 * afterCreation callback then adjusts the resulting label, using the T, the index and the
 * selection and focus flags. The static with factories choose among three constructors; the one
 * without a mapper uses an unchecked cast as its mapper.
 */
package de.pellerio.tine.apps.common;

import java.awt.Component;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class DefaultListRenderer<T> extends DefaultListCellRenderer {
    
    @FunctionalInterface
    public interface PentaFunction<A,B,C,D,E> {
        
        void apply(A a, B b,C c, D d,E e);
    }
    
    private static final long serialVersionUID = -5134154123154909859L;
    
    private final Function<T, ?> valueTransformer;
    private final Function<Object, T> valueMapper;
    private final PentaFunction<JLabel, T, Integer, Boolean, Boolean> afterCreation;
    
    public static <T> DefaultListRenderer<T> with(Function<Object, T> valueMapper, Function<T, ?> valueTransformer) {
        return new DefaultListRenderer<T>(valueTransformer, valueMapper);
    }
    
    public static <T> DefaultListRenderer<T> with(Function<T, ?> valueTransformer, PentaFunction<JLabel, T, Integer, Boolean, Boolean> afterCreation) {
        return new DefaultListRenderer<T>(valueTransformer, afterCreation);
    }
    
    public static <T> DefaultListRenderer<T> with(Function<Object, T> valueMapper, Function<T, ?> valueTransformer, PentaFunction<JLabel, T, Integer, Boolean, Boolean> afterCreation) {
        return new DefaultListRenderer<T>(valueTransformer, valueMapper, afterCreation);
    }
    
    public DefaultListRenderer(Function<T, ?> valueTransformer, PentaFunction<JLabel, T, Integer, Boolean, Boolean> afterCreation) {
        this.valueTransformer = valueTransformer;
        // Unchecked cast: a value of the wrong type fails only later, when the transformer uses
        // it.
        this.valueMapper = (value) -> (T) value;
        this.afterCreation = afterCreation;
    }
    
    public DefaultListRenderer(Function<T, ?> valueTransformer, Function<Object, T> valueMapper) {
        this.valueTransformer = valueTransformer;
        this.valueMapper = valueMapper;
        this.afterCreation = null;
    }
    
    public DefaultListRenderer(Function<T, ?> valueTransformer, Function<Object, T> valueMapper, PentaFunction<JLabel, T, Integer, Boolean, Boolean> afterCreation) {
        this.valueTransformer = valueTransformer;
        this.valueMapper = valueMapper;
        this.afterCreation = afterCreation;
    }
    
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Null cells skip mapping, transforming and afterCreation, and render as the plain
        // superclass renders them (an empty label).
        if (value == null) {
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
        T val = valueMapper.apply(value);
        Object v = valueTransformer.apply(val);
        // The transformed value goes to the superclass, which shows it as an icon if it is an Icon
        // and as its toString otherwise. For example, a transformer i -> "#" + i renders 7 as #7.
        // The cast holds because DefaultListCellRenderer is a JLabel and returns itself.
        JLabel component = (JLabel) super.getListCellRendererComponent(list, v, index, isSelected, cellHasFocus);
        Optional.ofNullable(afterCreation).ifPresent((c) -> c.apply(component, val, index, isSelected, cellHasFocus));
        return component;
    }
}
