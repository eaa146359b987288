/*
 * Keeps localized XML documents on external storage. InitialXMLFile seeds each file from a bundled
 * asset, then, when a network connection exists, sends the local Version to the server and
 * overwrites the file with any non-empty reply. GetXMLFile later parses the stored file without
 * touching the network, so it relies on that file already existing. Both parse through
 * CreateReader and locate files through GetXMLPath.
 */
package hk.edu.garderio.cuhkmobile.util;

import hk.edu.garderio.cuhkmobile.exception.StorageException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLManager
{
    public static void InitialXMLFile(String name, Common.ApplicationLanguage lang)
        throws StorageException, IOException, DocumentException
    {
        Document doc;
        String filePath;
        // Asset folder name: TC maps to zh-Hant and any other value to en, matching GetXMLPath.
        String language = (lang == Common.ApplicationLanguage.TC) ? "zh-Hant" : "en";
        
        filePath = XMLManager.GetXMLPath(name, lang);
        File file = new File(filePath);
        if (!file.exists())
        {
            Common.CopyAsset(language + "/" + name + ".xml", file);
        }
        
        // update the file if network is available
        if (NetworkManager.hasNetworkConnection())
        {
            // get the version of local copy
            SAXReader reader = XMLManager.CreateReader();
            try (InputStream fis = new FileInputStream(filePath))
            {
                doc = reader.read(fis);
            }
            
            // The root element must carry a Version attribute, whose value goes into the update
            // request.
            String currentVersion = doc.getRootElement().attribute("Version").getStringValue();
            String result = NetworkManager.GetContentOfURL(String.format(SettingsManager.GetSettingManager().GetXMLUpdateURL(), 
                                                                         name, currentVersion, (lang == Common.ApplicationLanguage.EN) ? "EN" : "TC"));
            // An empty reply leaves the local file as it is; a non-empty one replaces it verbatim,
            // without being parsed first.
            if (result.length() > 0)
            {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
                {
                    writer.write(result);
                }
            }
        }
    }
    
    public static Document GetXMLFile(String name, Common.ApplicationLanguage lang)
        throws StorageException, IOException, DocumentException
    {
        Document doc;
        String filePath = XMLManager.GetXMLPath(name, lang);

        SAXReader reader = XMLManager.CreateReader();
        // The stream is closed before returning, but the dom4j Document is already fully built in
        // memory.
        try (InputStream fis = new FileInputStream(filePath))
        {
            doc = reader.read(fis);
        }
        
        return doc;
    }
    
    // reader that does not resolve external entities
    private static SAXReader CreateReader()
    {
        SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            // the parser does not support these features
        }
        return reader;
    }
    
    private static String GetXMLPath(String name, Common.ApplicationLanguage lang)
        throws StorageException
    {
        String language = (lang == Common.ApplicationLanguage.TC) ? "zh-Hant" : "en";
        // For example, name campus with TC gives <root>/campus_zh-Hant.xml.
        return Common.GetExternalStorageRootFolder().getAbsolutePath() + "/" + name + "_" + language + ".xml";
    }
}
