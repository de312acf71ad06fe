/*
 * Parses a posted bexs body into XMLBex objects kept in document order, together with the
 * requested thread count, which stays 1 when the attribute is absent. BexServlet calls read and
 * hands the result to the entry.
 */
package com.garbefen.core.request;

import com.garbefen.core.exception.WsRuntimeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The bexes of one request and the number of threads that run them.
 */
public class XMLBexs {

	private int nThreadNum = 1;
	private List<XMLBex> listBexs = new ArrayList<XMLBex>();

	public int getThreadNum() {
		return nThreadNum;
	}

	public void setThreadNum(int nThreadNum) {
		this.nThreadNum = nThreadNum;
	}

	public void addBex(XMLBex xmlBex) {
		listBexs.add(xmlBex);
	}

	public Iterator getBexs() {
		return listBexs.iterator();
	}

	/**
	 * Reads a posted body: &lt;bexs thread="2"&gt;&lt;bex id="S1001"&gt;&lt;param name="n"&gt;v&lt;/param&gt;
	 * &lt;extra name="k"&gt;v&lt;/extra&gt;&lt;/bex&gt;&lt;/bexs&gt;.
	 */
	public static XMLBexs read(InputStream in) {
		XMLBexs xmlBexs = new XMLBexs();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A body that declares a DOCTYPE fails to parse and is reported like any other bad
			// body.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Element eleBexs = doc.getDocumentElement();
			String sThread = eleBexs.getAttribute("thread");
			// getAttribute returns an empty string for a missing attribute, so thread is optional.
			if(!"".equals(sThread))
				xmlBexs.setThreadNum(Integer.parseInt(sThread.trim()));
			// Matches bex elements at any depth, not only direct children of the root.
			NodeList listBex = eleBexs.getElementsByTagName("bex");
			for(int i=0;i<listBex.getLength();i++) {
				Element eleBex = (Element)listBex.item(i);
				XMLBex xmlBex = new XMLBex();
				xmlBex.putBex(eleBex.getAttribute("id"));
				NodeList listChild = eleBex.getChildNodes();
				for(int j=0;j<listChild.getLength();j++) {
					Node node = listChild.item(j);
					// Only direct element children count; text and comments between them are
					// skipped, and child elements other than param and extra are ignored.
					if(node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					Element eleChild = (Element)node;
					if("param".equals(eleChild.getTagName()))
						xmlBex.addParam(eleChild.getAttribute("name"), eleChild.getTextContent());
					else if("extra".equals(eleChild.getTagName()))
						xmlBex.addExtra(eleChild.getAttribute("name"), eleChild.getTextContent());
				}
				xmlBexs.addBex(xmlBex);
			}
		} catch(Exception e) {
			// Parser errors, I/O errors and a non-numeric thread all become one
			// WsRuntimeException, which BexServlet answers with flag 0.
			throw new WsRuntimeException("invalid bexs request: " + e.getMessage());
		}
		return xmlBexs;
	}
}
