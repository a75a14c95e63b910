/*
 * Persists a flat set of string settings as one XML file in app-private storage: the SIM card
 * number, a balance query, two phone numbers and the T1, T2, Network, Sensor and Call values.
 * Callers construct it with a Context and call loadData to fill the public fields from the file.
 * They then change fields directly and call saveData to rewrite the whole file. The element names
 * written by saveData must match the ones loadData compares, or a saved value is not read back.
 * Both methods lock on the instance, which orders calls only among users of the same object.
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

public class GlobalSettings {

	/**
	 * File name inside the app's private files directory; openFileInput and openFileOutput resolve
	 * it there, so it must stay a plain name without path separators.
	 */
	public static String path = "teplocom_gsm_global.xml";

	/**
	 * Every field starts as an empty string, so a value never found in the file reads as empty
	 * rather than null.
	 */
	public String strSIMCard_Number = ""; // Номер телефона
	public String strBalanceQuery = ""; // Запрос баланса
	public String strFirstNumber = ""; // Первый телефон
	public String strSecondNumber = ""; // Второй телефон
	public String strT1 = "";
	public String strT2 = "";
	public String strNetwork = "";
	public String strSensor = "";
	public String strCall = "";

	Context m_context;

	public GlobalSettings(Context cont) {
		m_context = cont;
	}

	synchronized public boolean loadData() {
		Document doc;
		boolean retV = false;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// A missing file or malformed XML lands in the catch and returns before any field is
		// touched, so the fields keep their previous values.
		try (InputStream in = m_context.openFileInput(path)) {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(in);
			doc = db.parse(is);
		} catch (Exception e) {
			return retV;
		}
		doc.getDocumentElement().normalize();

		// Находим корень данных
		Node n = doc.getElementsByTagName("data").item(0);
		Node nod;
		if (n != null) {
			// Записываем полученные данные в переменные
			for (int i = 0; i < n.getChildNodes().getLength(); i++) {
				nod = n.getChildNodes().item(i);
				// The indented output puts whitespace text nodes between elements, and this check
				// skips them. Names that match no field are ignored, so a tag absent from the file
				// leaves its field unchanged.
				if (nod.getNodeType() == Node.ELEMENT_NODE) {
					// Десериализация
					if (nod.getNodeName().equals("SIMCard_Number"))
						strSIMCard_Number = nod.getTextContent();
					if (nod.getNodeName().equals("BalanceQuery"))
						strBalanceQuery = nod.getTextContent();
					if (nod.getNodeName().equals("FirstNumber"))
						strFirstNumber = nod.getTextContent();
					if (nod.getNodeName().equals("SecondNumber"))
						strSecondNumber = nod.getTextContent();

					if (nod.getNodeName().equals("T1"))
						strT1 = nod.getTextContent();
					if (nod.getNodeName().equals("T2"))
						strT2 = nod.getTextContent();
					if (nod.getNodeName().equals("Network"))
						strNetwork = nod.getTextContent();
					if (nod.getNodeName().equals("Sensor"))
						strSensor = nod.getTextContent();
					if (nod.getNodeName().equals("Call"))
						strCall = nod.getTextContent();
				}
			}
		} else
			return retV;

		return retV;
	}

	synchronized public boolean saveData() {
		boolean bRes = false;
		try {
			// MODE_PRIVATE truncates any existing file, so every field must be written each time;
			// leaving one out would drop it from storage.
			OutputStream os = m_context.openFileOutput(path,
					Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#indent-output",
							true);

			serializer.setOutput(os, "UTF-8");
			// Сохранение
			serializer.startTag("", "data");

			serializer.startTag("", "SIMCard_Number");
			// A null field is written as an empty element, which loadData reads back as an empty
			// string rather than null.
			serializer.text(strSIMCard_Number == null ? "" : strSIMCard_Number);
			serializer.endTag("", "SIMCard_Number");

			serializer.startTag("", "BalanceQuery");
			serializer.text(strBalanceQuery == null ? "" : strBalanceQuery);
			serializer.endTag("", "BalanceQuery");

			serializer.startTag("", "FirstNumber");
			serializer.text(strFirstNumber == null ? "" : strFirstNumber);
			serializer.endTag("", "FirstNumber");

			serializer.startTag("", "SecondNumber");
			serializer.text(strSecondNumber == null ? "" : strSecondNumber);
			serializer.endTag("", "SecondNumber");

			serializer.startTag("", "T1");
			serializer.text(strT1 == null ? "" : strT1);
			serializer.endTag("", "T1");

			serializer.startTag("", "T2");
			serializer.text(strT2 == null ? "" : strT2);
			serializer.endTag("", "T2");

			serializer.startTag("", "Network");
			serializer.text(strNetwork == null ? "" : strNetwork);
			serializer.endTag("", "Network");

			serializer.startTag("", "Sensor");
			serializer.text(strSensor == null ? "" : strSensor);
			serializer.endTag("", "Sensor");

			serializer.startTag("", "Call");
			serializer.text(strCall == null ? "" : strCall);
			serializer.endTag("", "Call");

			serializer.endTag("", "data");

			serializer.flush();

			os.close();
			// bRes becomes true only after every tag is written and the stream is closed; any
			// exception along the way leads to false and a printed stack trace.
			bRes = true;
		} catch (Exception e) {
			bRes = false;
			e.printStackTrace();
		}
		return bRes;
	}
}
