package hk.edu.garderio.cuhkmobile.util;

import android.content.Context;

import hk.edu.garderio.cuhkmobile.CUHKMobileApp;
import hk.edu.garderio.cuhkmobile.exception.StorageException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        Context context = CUHKMobileApp.GetContext();
        String language = (lang == Common.ApplicationLanguage.TC) ? "zh-Hant" : "en";
        
        filePath = XMLManager.GetXMLPath(name, lang);
        File file = new File(filePath);
        if (!file.exists())
        {
            InputStream fis = context.getAssets().open(language + "/" + name + ".xml");
            OutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fos.write(buffer);
            fis.close();
            fos.close();
        }
        
        // update the file if network is available
        if (NetworkManager.hasNetworkConnection())
        {
            // get the version of local copy
            InputStream fis = new FileInputStream(filePath);
            SAXReader reader = XMLManager.CreateReader();
            doc = reader.read(fis);
            fis.close();
            
            String currentVersion = doc.getRootElement().attribute("Version").getStringValue();
            String result = NetworkManager.GetContentOfURL(String.format(SettingsManager.GetSettingManager().GetXMLUpdateURL(), 
                                                                         name, currentVersion, (lang == Common.ApplicationLanguage.EN) ? "EN" : "TC"));
            if (result.length() > 0)
            {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(result);
                writer.close();
            }
        }
    }
    
    public static Document GetXMLFile(String name, Common.ApplicationLanguage lang)
        throws StorageException, IOException, DocumentException
    {
        Document doc;
        String filePath = XMLManager.GetXMLPath(name, lang);

        InputStream fis = new FileInputStream(filePath);
        SAXReader reader = XMLManager.CreateReader();
        doc = reader.read(fis);
        fis.close();
        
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
        return Common.GetExternalStorageRootFolder().getAbsolutePath() + "/" + name + "_" + language + ".xml";
    }
}
