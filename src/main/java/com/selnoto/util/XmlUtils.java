package com.selnoto.util;

import com.codename1.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class XmlUtils {

    /**
     * Get the first element in a depth first search for a specific name
     * 
     * @param element
     * @param name
     * @return 
     */
    public static Element getElement(Element element, String name) {
        // Depth-first, pre-order search of the descendants only; the element passed in is never
        // compared with name. A match inside an earlier child's subtree wins over a shallower
        // match in a later sibling.
        Element value = null;
        if (element != null) {
            if (!element.isEmpty()) {
                Iterator<Element> i = element.iterator();
                while (i.hasNext()) {
                    element = i.next();
                    // Text nodes are skipped because they carry no tag name to compare. Tags are
                    // matched case-insensitively.
                    if (!element.isTextElement()) {
                        // A null name throws NullPointerException here, but only once a non-text
                        // child is reached.
                        if (name.equalsIgnoreCase(element.getTagName())) {
                            return element;
                        } else {
                            value = getElement(element, name);
                            if (value != null) {
                                return value;
                            }
                        }
                    }
                }                
            }
        }
        return value;
    }    

    /**
     * Convenience method to get the text value.
     * 
     * @param element   The element
     * @param name      Element name to search for.
     * @return
     */
    public static String getValue(Element element, String name) {
        String value = null;
        Element search = getElement(element, name);
        if (search != null) {
            // Only the first child is read, and only if it is a text node. An empty element, or
            // one whose first child is an element, yields null.
            Element textElement = search.isEmpty() ? null : search.getChildAt(0);
            if (textElement != null && textElement.isTextElement()) {
                value = textElement.getText();
            }
        }
        return value;
    }

    /**
     * Convenience method to get the text value.
     * 
     * @param element   Element to get a value for
     * @return 
     */
    public static String getValue(Element element)   {
        String value = null;
        if (element != null) {
            Element textElement = element.isEmpty() ? null : element.getChildAt(0);
            if (textElement != null && textElement.isTextElement()) {
                value = textElement.getText();
            }
        }
        return value;
    }    

    /**
     * Method to set the text value of the first occurrence of an element.
     * 
     * @param element   Parent of the element"s
     * @param name      To search for.
     * @param value     The value to be set.
     * @return          True if the element was written to.
     */
    public static boolean setValue(Element element, String name, String value)   {
        // Both arguments are checked before the search, so a null argument throws even if no
        // element would match.
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        else if (value == null)
        {
            throw new NullPointerException("value == null");
        }
        
        boolean found = false;
        Element search = getElement(element, name);
        if (search != null) {
            // An existing text child is overwritten. A matching element without one is left
            // unchanged and false is returned, so this cannot fill an empty tag.
            Element textElement = search.isEmpty() ? null : search.getChildAt(0);
            if (textElement != null && textElement.isTextElement()) {
                textElement.setText(value);
                found = true;
            }
        }
        return found;
    }   

    public static Element createElement(String name, String value) {
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        else if (value == null)
        {
            throw new NullPointerException("value == null");
        }
        
        Element element = new Element(name);
        // The second argument marks the child as a text node, which is the shape the getValue
        // methods read back.
        element.addChild(new Element(value, true));
        return element;
    }
    
    /**
     * Convenience method to add a child element.
     * 
     * @param parent
     * @param tag
     * @param value 
     */
    public static void addChildElement(Element parent, String tag, Object value) {
        // Null values are skipped, so no empty tag is written. A null parent only throws when
        // value is non-null.
        if (value != null)  {
            parent.addChild(createElement(tag, value.toString()));
        }
    }    
   
    /**
     * Unlike getElement, this looks at direct children only and does not descend.
     */
    public static Element getChildElement(Element element, String name) {
        if (element != null) {
            if (!element.isEmpty()) {
                Iterator<Element> i = element.iterator();
                while (i.hasNext()) {
                    element = i.next();
                    if (name.equalsIgnoreCase(element.getTagName())) {
                        return element;
                    }
                }
            }
        }
        return null;
    }
   
    public static String getChildValue(Element element, String name) {
        String value = null;
        Element child = getChildElement(element, name);
        if (child != null) {
            Element textElement = child.isEmpty() ? null : child.getChildAt(0);
            if (textElement != null && textElement.isTextElement()) {
                value = textElement.getText();
            }
        }
        return value;
    }
    
    /**
     * Convenience method to get a float value from the text child value and 
     * return null if the tag or value is not present.
     * 
     * @param element The target element
     * @param name The element name
     * @return the float or null
     */
    public static Float getChildFloat(Element element, String name) {
        String value = getChildValue(element, name);
        // Null comes back only for a missing tag or missing text. Text that is not a number throws
        // NumberFormatException.
        return value != null ? Float.parseFloat(value) : null;
    } 
    
    /**
     * Convenience method to get an integer value from the text child value and 
     * return null if the tag or value is not present.
     * 
     * @param element The target element
     * @param name The element name
     * @return the int or null
     */
    public static Integer getChildInteger(Element element, String name) {
        String value = getChildValue(element, name);
        return value != null ? Integer.parseInt(value) : null;
    }    

    /**
     * Convenience method to get a long value from the text child value and 
     * return null if the tag or value is not present.
     * 
     * @param element The target element
     * @param name The element name
     * @return the long or null
     */
    public static Long getChildLong(Element element, String name) {
        String value = getChildValue(element, name);
        return value != null ? Long.parseLong(value) : null;
    }   
    
    /**
     * Convenience method to get an amount as a long from the text child value
     * and return null if the tag or value is not present.
     * 
     * @param element The target element
     * @param name The element name
     * @return the Long or null
     */
    public static Long getChildAmount(Element element, String name) {
        String value = getChildValue(element, name);
        return value != null ? Formatter.parseAmount(value) : null;
    }  
    
    /**
     * Convenience method to get a boolean value from the text child value and 
     * return null if the tag or value is not present.
     * 
     * @param element The target element
     * @param name The element name
     * @return the boolean or null
     */
    public static Boolean getChildBoolean(Element element, String name) {
        String value = getChildValue(element, name);
        // Never throws. Any text other than "true", in any case, gives false.
        return value != null ? Boolean.parseBoolean(value) : null;
    }     

    public static Vector<Element> getChildElements(Element element, String name) {
        // Returns an empty Vector, never null, when nothing matches.
        Vector<Element> v = new Vector<Element>();
        if (element != null) {
            if (!element.isEmpty()) {
                Iterator<Element> i = element.iterator();
                while (i.hasNext()) {
                    element = i.next();
                    if (name.equalsIgnoreCase(element.getTagName())) {
                        v.add(element);
                    }
                }
            }
        }
        return v;
    }

    public static Element removeChild(Element element, String name) {
        // Only the first matching child is removed. Returns null and changes nothing when there is
        // none.
        Element child = element.getFirstChildByTagName(name); 
        if (child != null) {
            element.removeChildAt(element.getChildIndex(child));
        }
        return child;
    }  
    
    public static String toString(Element element) {
        return toString(element, "");
    }
    
    /**
     * Each nested element starts on a new line, indented one tab per level; the root gets no
     * leading newline. Text stays inline. For example, a root a holding b with text x prints
     * "<a>\n\t<b>x</b>\n</a>".
     */
    public static String toString(Element element, String indent) {
        StringBuilder builder = new StringBuilder();
        if (!element.isTextElement()) {
            boolean textOnly = true;
            Hashtable attributes = element.getAttributes();
            String tagName = element.getTagName();
            if (!indent.isEmpty()) {
                builder.append("\n");
                builder.append(indent);
            }
            builder.append("<");
            builder.append(tagName);
            //Iterate over all attributes to display both the attribute name and the attribute
            //value
            if(attributes != null) {
                // Attributes come out in Hashtable enumeration order, which need not match the
                // order they were added.
                Enumeration e = attributes.keys();
                while(e.hasMoreElements()){
                    String key = (String)e.nextElement();
                    String val = (String)attributes.get(key);
                    builder.append(" ");
                    builder.append(key);
                    builder.append("=");
                    builder.append(val);
                    builder.append("");
                }
            }
            builder.append(">");                            
            if (!element.isEmpty()) {
                Iterator<Element> i = element.iterator();
                while (i.hasNext()) {
                    Element e = i.next();
                    builder.append(toString(e, indent + "\t"));
                    if (textOnly && !e.isTextElement()) {
                        textOnly = false;
                    }
                }
                // The closing tag goes on its own line only when at least one child is an element.
                // Text-only content keeps the closing tag on the same line.
                if (!textOnly) {
                    builder.append("\n");
                    builder.append(indent);
                }
            }
            builder.append("</");
            builder.append(element.getTagName());
            builder.append(">");
        } else {
            builder.append(element.getText());
        }
        return builder.toString();
    }    
}
