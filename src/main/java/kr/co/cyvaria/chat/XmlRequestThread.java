/*
 * Posts form parameters to a URL on a background thread and turns the XML reply into Handler
 * messages. The constructor adds the language and app version parameters, addParam appends more
 * before start(), and run calls requestAndParse. requestAndParse writes the URL-encoded
 * parameters, then walks the reply with a pull parser. Each outermost element becomes one message:
 * text inside its child tags is stored under those tag names, and kind and result are set when the
 * element closes. The lookupKey288 element is the exception, since its text sets kind and result
 * directly.
 */
package kr.co.cyvaria.chat;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// HTTP 접속후 XML 형태로 리턴값 받음
public final class XmlRequestThread extends Thread {

    /**
     * Insertion order is kept, and a key added twice is sent twice.
     */
    List<Pair<String, String>> params = new ArrayList<>();
    Handler handler;
    String url;

    public XmlRequestThread(final Handler handler, final String url) {
        this.handler = handler;
        this.url = url;
        String language = globals.localeTag;
        // The language parameter is localeTag, plus "_" and localeSuffix when the suffix is not
        // empty.
        if (!globals.localeSuffix.isEmpty()) {
            language += "_" + globals.localeSuffix;
        }
        addParam(indexs_list.paramLanguage, language);
        // The app version is sent under paramPort as a decimal string.
        addParam(indexs_list.paramPort, String.valueOf(globals.appVersion));
    }

    private String requestAndParse() {
        String result = "";
        StringBuilder xmlBuffer = new StringBuilder();
        try {
            URL httpURL = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) httpURL.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            // The parameters must be written before getInputStream, which sends the request and
            // waits for the reply.
            writeParams(httpURLConnection);
            InputStream inputStream = httpURLConnection.getInputStream();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(inputStream, tools.charset);
            int eventType = xpp.getEventType();
            String currentTag = "", nodeTag = null, elementName;
            boolean inNode = false;

            // Without a handler the reply is not parsed and null is returned.
            if (handler == null) {
                inputStream.close();
                return null;
            }

            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    // 노드를 만나면 변수에 저장하고 노드 안에 들어왔다고 표시함
                    elementName = xpp.getName();
                    currentTag = elementName;
                    // The first start tag opens a node with a fresh message and Bundle. Later
                    // start tags inside it mark field tags.
                    if (nodeTag == null) {
                        nodeTag = currentTag;
                        // 새로운 핸들러 메시지 생성
                        message = handler.obtainMessage();
                        data = new Bundle();
                    } else {
                        inNode = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = xpp.getText();
                    // Text inside a field tag is stored under that tag's name. A repeated tag
                    // overwrites the earlier value.
                    if (inNode) {
                        data.putString(currentTag, text);
                    } else if (nodeTag != null) { // 따로 루트명이 없이 시작되는 경우
                        String trimmed = text.trim();
                        if (trimmed.length() > 0) {
                            // 전달할 값이 별도로 없는경우 루트명을 즉 노드이름을 핸들러로 생성해서 전달
                            if (nodeTag.equals(indexs_list.lookupKey288)) {
                                if (trimmed.equals(indexs_list.lookupKey289)) {
                                    data.putString(indexs_list.lookupKey202, indexs_list.lookupKey203);
                                    data.putString(indexs_list.lookupKey287, indexs_list.lookupKey289);
                                } else {
                                    data.putString(indexs_list.lookupKey202, indexs_list.lookupKey203);
                                    data.putString(indexs_list.lookupKey287, indexs_list.lookupKey288);
                                }
                            }
                            // Non-blank text directly inside the node becomes its result. result
                            // is not reset between nodes, so a node without such text reports the
                            // previous node's result.
                            result = trimmed;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // 노드가 끝나면 핸들러로 전달
                    elementName = xpp.getName();
                    // Closing the node sends its message and clears nodeTag, so the next start tag
                    // opens a new node. For other nodes, kind is the element name and result is
                    // the saved text.
                    if (nodeTag != null && nodeTag.equals(elementName)) {
                        if (!nodeTag.equals(indexs_list.lookupKey288)) {
                            data.putString(indexs_list.lookupKey287, result);
                            data.putString(indexs_list.lookupKey202, elementName);
                        }
                        message.setData(data);
                        handler.sendMessage(message);
                        nodeTag = null;
                    }
                    currentTag = "";
                    // Clearing inNode after any end tag drops whitespace between tags, and also
                    // drops text that follows a closed child.
                    inNode = false;
                }
                eventType = xpp.next();
            }
            inputStream.close();
        } catch (Exception e) {
            // Connection and parse errors post kind lookupKey288 with result "http_fail".
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(indexs_list.lookupKey202, indexs_list.lookupKey288);
            data.putString(indexs_list.lookupKey287, "http_fail");
            message.setData(data);
            handler.sendMessage(message);
        }
        return xmlBuffer.toString();
    }

    /**
     * Uri.Builder URL-encodes the pairs into "k=v&k=v", which is written as the request body in
     * tools.charset. An IOException here is only printed.
     */
    private void writeParams(final HttpURLConnection httpConn) {
        Uri.Builder builder = new Uri.Builder();
        for (Pair<String, String> item : params) {
            builder.appendQueryParameter(item.first, item.second);
        }
        String query = builder.build().getEncodedQuery();
        OutputStream os;
        try {
            os = httpConn.getOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, tools.charset));
            bw.write(query);
            bw.flush();
            bw.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addParam(final String key, final String value) {
        // Call before start(). The list is a plain ArrayList that the thread reads while sending.
        params.add(new Pair<>(key, value));
    }

    @Override
    public void run() {
        try {
            // The return value is not used. Results and errors reach the caller only through
            // handler messages.
            requestAndParse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
