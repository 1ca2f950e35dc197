/*
 * Loads the console's application tree from an XML configuration at construction and serves as the
 * root object of the tree model. loadConfig opens the named file through ReccoInputStream, takes
 * the root element's name attribute as the console name and turns each rootDirectory child into a
 * ConsoleSubDirectory that parses its own subtree. findAppInfo then searches that tree for an
 * application by its path.
 */
package de.pellerio.mst.common.util.applicationRepository;

import de.pellerio.mst.common.util.cam.recco.Recco;
import de.pellerio.mst.common.util.cam.recco.ReccoInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConsoleApplicationRepository
{
   final private String fileName;
   final private LinkedList<ConsoleSubDirectory> consoleRootDirectories;
   private String consoleName;

   public String getConsoleName()
   {
      return consoleName;
   }

   public void setConsoleName(String consoleName)
   {
      this.consoleName = consoleName;
   }

   /**
    * Loading happens here, so a file that cannot be opened or parsed leaves an empty repository
    * whose console name is still null.
    */
   public ConsoleApplicationRepository(String fileName)
   {
      this.fileName = fileName;
      consoleRootDirectories = new LinkedList<>();
      loadConfig();
   }

   /**
    * Within each root, its applications are checked from last to first, then its subdirectories
    * from last to first, each searched depth first; the first exact path match is returned,
    * otherwise null.
    */
   public ConsoleApplicationInfo findAppInfo(String path)
   {
      ConsoleApplicationInfo info = null;
      for (ConsoleSubDirectory csd : consoleRootDirectories)
      {
         for (int i = csd.getApplicationCount()-1; i>-1; i--)
         {
            info = csd.getApplication(i);

            if (info.getApplicationPath().equals(path))
               return info;
         }
         
         for (int i = csd.getSubdirCount()-1; i>-1; i--)
         {
            info = csd.getSubdir(i).findAppInfo(path);
            if (info != null)
               return info;
         }
      }

      return null;
   }
   /**
    * Throws IndexOutOfBoundsException for an index outside 0 to getSize()-1.
    */
   ConsoleSubDirectory getRoot(int index)
   {
      return consoleRootDirectories.get(index);
   }

   int getSize()
   {
      return consoleRootDirectories.size();
   }

   private void loadConfig()
   {
      Recco recco = new Recco("COMMON");
      ReccoInputStream ris;
      try
      {
         ris = new ReccoInputStream(recco, fileName);
      }
      catch (IOException ex)
      {
         System.out.println("Exception: " + ex);
         return;
      }

      Document doc = null;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      try
      {
         // no external entities or external DTDs are resolved
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         doc = builder.parse(ris);
      }
      catch (Exception e)
      {
         // A missing file ends loading quietly; any other failure prints its stack trace before
         // returning.
         if (e instanceof FileNotFoundException)
            return;

         e.printStackTrace();
         return;
      }

      Element root = doc.getDocumentElement();

      if (root == null)
         return;

      // DOM getAttribute returns an empty string for a missing attribute, so a root element
      // without name sets the console name to "" rather than leaving it null.
      String name = root.getAttribute("name");

      if (name != null)
         setConsoleName(name);

      NodeList children = root.getChildNodes();

      for (int i = 0; i < children.getLength(); i++)
      {
         Node child = children.item(i);
         if (child instanceof Element)
         {
            Element childElement = (Element)child;
            // Unlike subdirectories, root directories are not merged, so two rootDirectory
            // elements with the same path become two separate roots; a missing path attribute
            // gives "unknown".
            if (childElement.getTagName().equalsIgnoreCase("rootDirectory"))
            {
               String path = childElement.getAttribute("path");
               if (!childElement.hasAttribute("path"))
                  path = "unknown";

               ConsoleSubDirectory csd = new ConsoleSubDirectory(path);
               consoleRootDirectories.add(csd);
               csd.parse(childElement);
            }
         }
      }
   }

   public void dump()
   {
      dump(0);
   }

   /**
    * Only the root directories are indented, by indent plus 5; the header line is printed without
    * indent.
    */
   public void dump(int indent)
   {
      System.out.println("ConsoleApplicationRepository. Name = " + consoleName);

      Iterator<ConsoleSubDirectory> it = consoleRootDirectories.iterator();
      while (it.hasNext())
      {
         ConsoleSubDirectory csd = it.next();
         csd.dump(indent + 5);
      }
   }

   @Override
   public String toString()
   {
      return consoleName;
   }
}
