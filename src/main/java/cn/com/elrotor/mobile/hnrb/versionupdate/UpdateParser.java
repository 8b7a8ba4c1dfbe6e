/*
 * Reads an XML update description from a stream into one UpdateInfo. It builds a DOM with external
 * general and parameter entities turned off where the parser allows, then copies the text of six
 * child tags of each update element into the record. Any failure is printed and yields null.
 */
package cn.com.elrotor.mobile.hnrb.versionupdate;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateParser {

	public static UpdateInfo parse(InputStream is) {
		try {
			UpdateInfo info = new UpdateInfo();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			try {
				// If either feature is unsupported, the catch keeps the factory default and
				// parsing still goes ahead.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// 解析器不支持该特性时沿用默认设置
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			NodeList resultNode = builder.parse(is).getElementsByTagName(
					"update");
			// Each pass overwrites the same record, so with two update elements the second one's
			// values win. With none, the loop is skipped and a record with versionCode "0" and
			// other fields null is returned.
			for (int i = 0; i < resultNode.getLength(); i++) {
				Element res = (Element) resultNode.item(i);
				// A missing tag makes item(0) null and an empty tag makes getFirstChild() null.
				// Either throws NullPointerException, which the last catch turns into a null
				// return.
				info.setName(res.getElementsByTagName("name").item(0)
						.getFirstChild().getNodeValue());
				info.setVersionCode(res.getElementsByTagName("versionCode")
						.item(0).getFirstChild().getNodeValue());
				info.setVersionName(res.getElementsByTagName("versionName")
						.item(0).getFirstChild().getNodeValue());
				info.setUrl(res.getElementsByTagName("url").item(0)
						.getFirstChild().getNodeValue());
				info.setDescription(res.getElementsByTagName("description")
						.item(0).getFirstChild().getNodeValue());
				// MD5转成小写
				info.setMD5(res.getElementsByTagName("md5").item(0)
						.getFirstChild().getNodeValue().toLowerCase());
			}
			return info;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
