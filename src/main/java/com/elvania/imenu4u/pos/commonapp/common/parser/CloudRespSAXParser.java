/*
 * Turns the cloud's XML reply into rows of a ResponseVO by reacting to SAX callbacks. startElement
 * records a failed status and opens a row or column, characters collects the column text, and
 * endElement stores each column in the current row and each finished row in the response table.
 * The fields row, colName and text carry that state between callbacks, and the input stream is
 * fixed per instance.
 */
package com.elvania.imenu4u.pos.commonapp.common.parser;

import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the cloud's XML reply into a ResponseVO:
 * <pre>
 * &lt;response status="Y"&gt;&lt;table&gt;&lt;row&gt;&lt;col name="status"&gt;Y&lt;/col&gt;...&lt;/row&gt;...&lt;/table&gt;&lt;/response&gt;
 * &lt;response status="N" errorMsg="..."/&gt;
 * </pre>
 * Each row becomes a RowVO (col name -> text). A status other than "Y" adds errorMsg as the error.
 */
public class CloudRespSAXParser extends DefaultHandler {

    private final InputStream in;
    private final ResponseVO responseVO;
    /**
     * Row being filled; null between rows, so columns outside a row are dropped.
     */
    private RowVO row;
    /**
     * Name of the open col element; null outside one, which turns text collection off.
     */
    private String colName;
    private final StringBuilder text = new StringBuilder();

    public CloudRespSAXParser(InputStream in, ResponseVO responseVO) {
        this.in = in;
        this.responseVO = responseVO;
    }

    public void parseDocument() throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(in, this);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("response".equals(qName)) {
            // A missing status also counts as failure; the comparison ignores case, so y passes
            // too.
            if (!"Y".equalsIgnoreCase(attributes.getValue("status"))) {
                String msg = attributes.getValue("errorMsg");
                // An absent or empty errorMsg still adds a generic error, so the failure is never
                // silent.
                responseVO.addError(msg == null || msg.isEmpty() ? "Request failed at the server" : msg);
            }
        } else if ("row".equals(qName)) {
            row = new RowVO();
        } else if ("col".equals(qName)) {
            colName = attributes.getValue("name");
            // Clears the previous column's text before the new one starts.
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (colName != null) {
            // SAX may deliver one text node in several chunks, so each chunk is appended rather
            // than assigned.
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("col".equals(qName) && row != null && colName != null) {
            row.put(colName, text.toString());
            // Clearing colName stops text after the column, such as whitespace, from being
            // collected.
            colName = null;
        } else if ("row".equals(qName) && row != null) {
            responseVO.getTable().add(row);
            // Rows are added only when they close, so a row cut off by a parse error never reaches
            // the table.
            row = null;
        }
    }
}
