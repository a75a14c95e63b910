/*
 * Holds a set of status readings as strings (T1 and T2 time/value pairs, VHOD and U220 time/value
 * pairs, plus UPR, ACB, CALL and Balance) and keeps them in one XML file in the app's private file
 * storage. Setters store raw strings, and getters turn null or raw codes into display text.
 * saveData writes the fields as child elements of a data root, and loadData reads those elements
 * back into the same fields. A new instance holds only empty strings until loadData succeeds, and
 * setter changes are lost unless saveData runs afterwards.
 */
package com.weldatec.teplocomgsm;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class StorageManager {
    /**
     * File name resolved by openFileInput and openFileOutput inside the app's private files
     * directory; being static, it is shared by every instance.
     */
    public static String path = "teplocom_gsm.xml";
    public Context m_context;

    /**
     * Every field starts as an empty string, so the null fallbacks in the getters apply only after
     * a setter has been passed null.
     */
    protected String T1_Time = "";
    protected String T1_Value = "";
    protected String T2_Time = "";
    protected String T2_Value = "";
    protected String VHOD_Time = "";
    protected String VHOD_Value = "";
    protected String U220_Time = "";
    protected String U220_Value = "";
    protected String UPR = "";
    protected String ACB = "";
    protected String CALL = "";
    protected String Balance = "";


    public StorageManager(Context cont)
    {
        m_context = cont;
    }
    public void setBalance(String val) { Balance = val; }
    public void setT1_Time(String time) {
        T1_Time = time;
    }
    public void setT1_Value(String val) {
        T1_Value = val;
    }
    public void setT2_Time(String time) {
        T2_Time = time;
    }
    public void setT2_Value(String val) {
        T2_Value = val;
    }
    public void setVHOD_Time(String time) {
        VHOD_Time = time;
    }
    public void setVHOD_Value(String val) {
        VHOD_Value = val;
    }
    public void setU220_Time(String time) {
        U220_Time = time;
    }
    public void setU220_Value(String val) {
        U220_Value = val;
    }
    public void setUPR(String val) {
        UPR = val;
    }
    public void setACB(String val) {
        ACB = val;
    }
    public void setCALL(String val) {
        CALL = val;
    }


    public String getBalance() { return Balance; }
    /**
     * An empty string is returned unchanged; only null becomes "0".
     */
    public String getUPR() { return UPR == null ? "0" : UPR;}
    public String getACB() { return ACB == null ? "0" : ACB;}
    public String getCALL() { return CALL == null ? "0" : CALL;}
    /**
     * As with the other time getters, only null is replaced with "Неопределено", so an empty
     * string from a fresh instance comes back empty.
     */
    public String getT1_Time() { return T1_Time == null ? "Неопределено" : T1_Time;}
    public String getT1_Value() {return T1_Value == null ? "Неопределено" : T1_Value;}
    public String getT2_Time() {return T2_Time == null ? "Неопределено" : T2_Time;}
    public String getT2_Value() {return T2_Value == null ? "Неопределено" : T2_Value;}
    public String getVHOD_Time() {return VHOD_Time == null ? "Неопределено" : VHOD_Time;}
    /**
     * Unlike the plain getters, this one also maps an empty string to "Неопределено", and "AVARIA"
     * to "Тревога". Any other non-empty code, for example "OK", is shown as "Норма".
     */
    public String getVHOD_Value() {
        if (VHOD_Value == null || VHOD_Value.length() == 0)
            return "Неопределено";
        else if (VHOD_Value.equals("AVARIA"))
            return "Тревога";
        else
            return "Норма";
    }
    public String getU220_Time() {return U220_Time;}
    /**
     * Here the code is inverted: only "OK" gives "Норма", and any other non-empty text, such as
     * "FAIL", gives "Отсутствует".
     */
    public String getU220_Value() {
        if (U220_Value == null || U220_Value.length() == 0)
            return "Неопределено";
        else if (U220_Value.equals("OK"))
            return "Норма";
        else
            return "Отсутствует";
    }

    /**
     * Synchronized on this instance, so it cannot interleave with saveData on the same object.
     */
    public synchronized boolean loadData()
    {
        Document doc;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A missing file or malformed XML lands in the catch and returns false with every field
        // left as it was.
        try (InputStream in = m_context.openFileInput(path)) {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource stream = new InputSource(in);
            doc = builder.parse(stream);
        } catch (Exception e) {
            return false;
        }

        doc.getDocumentElement().normalize();
        // Only the first data element is read. If none exists, nothing changes, yet the method
        // still reports true.
        Node dataNode = doc.getElementsByTagName("data").item(0);
        if (dataNode != null)
        {
            for (int i = 0; i < dataNode.getChildNodes().getLength(); i++)
            {
                Node nchild = dataNode.getChildNodes().item(i);
                // Skips whitespace text and comment nodes between the tags. Unknown element names
                // fall through all the checks and are ignored.
                if (nchild.getNodeType() == Node.ELEMENT_NODE)
                {
                    // A tag missing from the file leaves its field unchanged. If a tag appears
                    // twice, the later one wins because each match overwrites the field.
                    if (nchild.getNodeName().equals("T1_Time"))
                        T1_Time = nchild.getTextContent();
                    if (nchild.getNodeName().equals("T1_Value"))
                        T1_Value = nchild.getTextContent();
                    if (nchild.getNodeName().equals("T2_Time"))
                        T2_Time = nchild.getTextContent();
                    if (nchild.getNodeName().equals("T2_Value"))
                        T2_Value = nchild.getTextContent();
                    if (nchild.getNodeName().equals("VHOD_Time"))
                        VHOD_Time = nchild.getTextContent();
                    if (nchild.getNodeName().equals("VHOD_Value"))
                        VHOD_Value = nchild.getTextContent();
                    if (nchild.getNodeName().equals("U220_Time"))
                        U220_Time = nchild.getTextContent();
                    if (nchild.getNodeName().equals("U220_Value"))
                        U220_Value = nchild.getTextContent();
                    if (nchild.getNodeName().equals("UPR"))
                        UPR = nchild.getTextContent();
                    if (nchild.getNodeName().equals("ACB"))
                        ACB = nchild.getTextContent();
                    if (nchild.getNodeName().equals("Balance"))
                        Balance = nchild.getTextContent();
                }
            }
        }

        return true;
    }
    public synchronized boolean saveData()
    {
        try {

            // MODE_PRIVATE replaces any earlier file content, so each save writes the whole
            // snapshot.
            OutputStream fos = m_context.openFileOutput(path, Context.MODE_PRIVATE);

            XmlSerializer serializer = Xml.newSerializer();
            // Indentation only adds whitespace text between elements, which loadData skips by
            // checking for element nodes.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(fos, "UTF-8");
            serializer.startTag("", "data");

            // The tag names and the order written here must match the names loadData compares
            // against, or a value will not be restored.
            serializer.startTag("", "T1_Time");
            serializer.text(T1_Time);
            serializer.endTag("", "T1_Time");

            serializer.startTag("", "T1_Value");
            serializer.text(T1_Value);
            serializer.endTag("", "T1_Value");

            serializer.startTag("", "T2_Time");
            serializer.text(T2_Time);
            serializer.endTag("", "T2_Time");

            serializer.startTag("", "T2_Value");
            serializer.text(T2_Value);
            serializer.endTag("", "T2_Value");

            serializer.startTag("", "VHOD_Time");
            serializer.text(VHOD_Time);
            serializer.endTag("", "VHOD_Time");

            serializer.startTag("", "VHOD_Value");
            serializer.text(VHOD_Value);
            serializer.endTag("", "VHOD_Value");

            serializer.startTag("", "U220_Time");
            serializer.text(U220_Time);
            serializer.endTag("", "U220_Time");

            serializer.startTag("", "U220_Value");
            serializer.text(U220_Value);
            serializer.endTag("", "U220_Value");

            serializer.startTag("", "UPR");
            serializer.text(UPR);
            serializer.endTag("", "UPR");

            serializer.startTag("", "ACB");
            serializer.text(ACB);
            serializer.endTag("", "ACB");

            serializer.startTag("", "Balance");
            serializer.text(Balance);
            serializer.endTag("", "Balance");

            serializer.endTag("", "data");
            // Flushing before close pushes any buffered serializer output into the stream before
            // the file is closed.
            serializer.flush();
            fos.close();
        }
        catch(Exception e)
        {
            // Any failure while opening or writing is printed and reported as false. Part of the
            // file may already have been written by then.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
