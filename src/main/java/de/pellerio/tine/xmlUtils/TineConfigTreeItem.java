package de.pellerio.tine.xmlUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Documentation tree item for converted classes. These items are saved in the documentation tree. Provides the means
 * to store values or fields in the tree.
 */
class TineConfigTreeItem
{
    private String name;
    private Object value;
    private Class<?> type;
    private ArrayList<Field> fields;

    /**
     * Creates a new treeItem according to the given class type, name and value.
     *
     * @param type data type of this item.
     * @param name name of this item.
     * @param value value of this item.
     */
    public TineConfigTreeItem(Class<?> type, String name, Object value)
    {
        this.name = name;;
        this.value = value;
        this.type = type;
        // Starts empty so getFields never returns null, even when value is null.
        this.fields = new ArrayList<>();

        if(value == null) return;

        if(!type.isPrimitive() && !type.isArray() && !type.equals(String.class))
        {
            for(Field field : type.getDeclaredFields())
            {
                fields.add(field);
            }
        }
    }

    public Object getValue()
    {
        return value;
    }

    public ArrayList<Field> getFields()
    {
        // Returns the item's own list, so entries a caller adds or removes stay in this item.
        return fields;
    }

    /**
     * Returns the name of this item, followed by its value if the value is null or the type of this item is
     * primitive or a String.
     */
    @Override
    public String toString()
    {
        String result = name;
        
        // Checked first, so a null value prints "= null" whatever the type.
        if(value == null)
        {
                result += " = null";
                return result;
        }

        // A primitive type int named "port" with value 8080 prints "port = 8080"; array and other
        // object types print the name alone.
        if(type.isPrimitive())
        {
            result += " = " + value;
        }
        else if(type.equals(String.class))
        {
            result += " = " + value;
        }

        return result;
    }
}
