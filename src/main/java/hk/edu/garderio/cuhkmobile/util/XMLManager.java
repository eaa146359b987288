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
            try (InputStream fis = context.getAssets().open(language + "/" + name + ".xml");
                 OutputStream fos = new FileOutputStream(file))
            {
                // read to the end: available() and one read may give less than the whole asset
                byte[] buffer = new byte[8192];
                for (int n; (n = fis.read(buffer)) > 0; )
                    fos.write(buffer, 0, n);
            }
            catch (IOException e)
            {
                // a partial copy would be taken as the stored file on every later start
                file.delete();
                throw e;
            }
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
            
            String currentVersion = doc.getRootElement().attribute("Version").getStringValue();
            String result = NetworkManager.GetContentOfURL(String.format(SettingsManager.GetSettingManager().GetXMLUpdateURL(), 
                                                                         name, currentVersion, (lang == Common.ApplicationLanguage.EN) ? "EN" : "TC"));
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
        return Common.GetExternalStorageRootFolder().getAbsolutePath() + "/" + name + "_" + language + ".xml";
    }
}
