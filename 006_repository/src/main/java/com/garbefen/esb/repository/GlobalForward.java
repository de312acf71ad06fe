/*
 * Loads a table of global forwards from an XML file with dom4j and answers lookups from it,
 * falling back to the "default" entry. setConfigDefine must run before getGlobalForward; until
 * then, or if the file cannot be read, the map is empty and every lookup returns null.
 */
package com.garbefen.esb.repository;

import com.garbefen.utils.FileUtil;
import com.garbefen.utils.LogUtil;
import com.garbefen.utils.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;

public class GlobalForward {
    private HashMap<String, String> mapGlobalForwards = new HashMap<String, String>();

    public GlobalForward() {
    }

    public void setConfigDefine(Resource configDefine) {
        String sConfigDefine = FileUtil.ToFilePath(configDefine);

        String separator = File.separator;
        String[] arrToken = StringUtil.split(separator, sConfigDefine);
        String sRoot = "";
        for (int i = 0; i < arrToken.length; i++) {
            if (!arrToken[i].equals("WEB-INF")) {
                if (i > 0) {
                    sRoot += separator;
                }
                sRoot += arrToken[i];
            } else {
                break;
            }
        }

        sConfigDefine = FileUtil.ToFilePath(sConfigDefine);

        SAXReader saxReader = new SAXReader();
        try {
            // A DocumentException from reading or parsing is only logged, leaving the map as it
            // was.
            Document doc = saxReader.read(new File(sConfigDefine));
            
            //Global Forward
            Iterator itGlobalForwards = doc.selectNodes(
                    "//global-forward").iterator();
            while (itGlobalForwards.hasNext()) {
                Element eleGlobalForward = (Element) itGlobalForwards.next();
                // Every child element of each global-forward is read as an entry whatever its tag;
                // a later entry with the same code overwrites an earlier one, and a missing
                // attribute stores a null key or value.
                Iterator itForwards = eleGlobalForward.elementIterator();
                while (itForwards.hasNext()) {
                    Element eleForward = (Element) itForwards.next();
                    String sCode = eleForward.attributeValue("code");
                    String sPath = eleForward.attributeValue("path");
                    mapGlobalForwards.put(sCode, sPath);
                }
            }
            // A missing default is only logged as an error; loading is not aborted.
            if (!mapGlobalForwards.containsKey("default")) {
                LogUtil.error("global-forward配置错误:未找到全局默认(default)跳转页面");
            }else {
                LogUtil.info("load global-forward from "+sConfigDefine+"  successful!");
            }
        } catch (DocumentException e) {
            LogUtil.error("找不到配置文件:" + sConfigDefine);
        }
    }

    public String getGlobalForward(String sForwardName) {
        String sForward = mapGlobalForwards.get(sForwardName);
        // An unknown name, or one mapped to a null path, falls back to the default: with {a=/x,
        // default=/d}, "b" gives "/d".
        if (sForward == null) {
            sForward = mapGlobalForwards.get("default");
        }
        return sForward;
    }
}
