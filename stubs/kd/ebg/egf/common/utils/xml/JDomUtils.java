/*
 * Stand-in for the host platform's JDOM helper, on org.jdom2.
 */
package kd.ebg.egf.common.utils.xml;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JDomUtils {

    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, new Element(name).setText(text));
    }

    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    public static String root2String(Element root, String charset) {
        return new XMLOutputter(Format.getPrettyFormat().setEncoding(charset)).outputString(new Document(root));
    }
}
