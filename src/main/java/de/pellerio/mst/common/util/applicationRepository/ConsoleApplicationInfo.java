/*
 * Holds the settings of one launchable console application: paths, arguments, working directory,
 * title, description, file type, launcher and a cached icon. parse fills an instance from an
 * application element, and when that leaves the description empty, readInfoFromApplicationFile can
 * take description and icon path from a JNLP file through McsAppInfo. toXML writes the same fields
 * back under the tag names parse accepts, and dump prints them for debugging. The tree renderer
 * stores the loaded icon here on first paint.
 */
package de.pellerio.mst.common.util.applicationRepository;

import de.pellerio.mst.common.util.cam.McsAppInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConsoleApplicationInfo
{
   private String applicationPath;
   private String iconPath;
   private String description;
   private String title;
   private String absoluteParentPath;
   private String fileType;
   private String launcher;
   private String workingDirectory;
   private String arguments;

   /**
    * Rendered icon cache; iconSet records that setIcon was called, because a null icon is also a
    * valid cached result.
    */
   private Icon icon;
   private boolean iconSet = false;

   public String getAbsoluteParentPath()
   {
      return absoluteParentPath;
   }

   public String getArguments()
   {
      return arguments;
   }

   public String getWorkingDirectory()
   {
      return workingDirectory;
   }

   public void setAbsoluteParentPath(String absoluteParentPath)
   {
      this.absoluteParentPath = absoluteParentPath;
   }

   public void setFileType(String fileType)
   {
      this.fileType = fileType;
   }

   public String getFileType()
   {
      return fileType;
   }

   /**
    * Every string starts empty rather than null, so getters, toXML and callers' isEmpty checks
    * work on an instance that no element has filled.
    */
   public ConsoleApplicationInfo()
   {
      applicationPath = "";
      iconPath = "";
      description = "";
      title = "";
      absoluteParentPath = "";
      fileType = "";
      launcher = "";
      workingDirectory = "";
      arguments = "";
   }

   /**
    * Prints a "*" marker line, then one field per line, each prefixed by indent spaces.
    */
   void dump(int indent)
   {
      String ind = getIndentString(indent);
      System.out.println(ind + "*");
      System.out.println(ind + "Absolute parnt path           = " + absoluteParentPath);
      System.out.println(ind + "Application path              = " + applicationPath);
      System.out.println(ind + "Application arguments         = " + arguments);
      System.out.println(ind + "Application type              = " + fileType);
      System.out.println(ind + "Appliation icon               = " + iconPath);
      System.out.println(ind + "Application title             = " + title);
      System.out.println(ind + "Application description       = " + description);
      System.out.println(ind + "Application launcher          = " + launcher);
      System.out.println(ind + "Application working directory = " + workingDirectory);
   }

   public String getApplicationPath()
   {
      return applicationPath;
   }

   public String getDescription()
   {
      return description;
   }

   public String getIconPath()
   {
      return iconPath;
   }

   public String getTitle()
   {
      return title;
   }

   public String getLauncher()
   {
      return launcher;
   }

   public void setLauncher(String launcher)
   {
      this.launcher = launcher;
   }

   void readInfoFromApplicationFile()
   {
      if (fileType.equalsIgnoreCase("jnlp"))
      {
         String p = getApplicationPath().trim();
         System.out.println("READING INFO FROM JNLP FILE: " + p);
         McsAppInfo mai;
         if (p.startsWith("http://"))
         {
            try
            {
               URL url = new URL(p);
               mai = new McsAppInfo(url);
            }
            catch (MalformedURLException ex)
            {
               Logger.getLogger(ConsoleApplicationInfo.class.getName()).log(Level.SEVERE, null, ex);
               System.out.println("Path: " + p);
               return;
            }
         }
         else
         {
            mai = new McsAppInfo(p);
         }
         String d = new String(mai.getDescription());
         setDescription(d);
         String ip = new String(mai.getIconPath());
         setIconPath(ip);
         mai = null;
      }
   }

   /**
    * Save as xml
    * @return the xml String of the object
    */
   String toXML()
   {
      // Every line ends with CRLF, and the tags are the ones parse recognises, so parse can read
      // the output back.
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

      xml += "<application>\r\n";

      xml += "  <parentPath>" + escapeXml(absoluteParentPath) + "</parentPath>\r\n";
      xml += "  <path>" + escapeXml(applicationPath) + "</path>\r\n";
      xml += "  <arguments>" + escapeXml(arguments) + "</arguments>\r\n";
      xml += "  <workingdirectory>" + escapeXml(workingDirectory) + "</workingdirectory>\r\n";
      xml += "  <icon>" + escapeXml(iconPath) + "</icon>\r\n";
      xml += "  <description>" + escapeXml(description) + "</description>\r\n";
      xml += "  <title>" + escapeXml(title) + "</title>\r\n";
      xml += "  <fileType>" + escapeXml(fileType) + "</fileType>\r\n";
      xml += "  <launcher>" + escapeXml(launcher) + "</launcher>\r\n";

      xml += "</application>\r\n";

      return xml;
   }

   private String escapeXml(String s)
   {
      if (s == null)
         return s;
      // The ampersand must be replaced first; otherwise the & inside an inserted &lt; would be
      // escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /**
    * Returns the trimmed text of the element's first child, or an empty string when the element
    * has no children, as for <title/>.
    */
   private String getTextData(Node n)
   {
      Text textNode = (Text)n.getFirstChild();

      if (textNode == null)
         return "";

      String appPath = textNode.getData().trim();

      return appPath;
   }

   /**
    * Tag names are compared ignoring case, and unknown child elements are skipped. If a tag
    * appears twice, the later value replaces the earlier one; fields whose tag is absent keep
    * their current value.
    */
   void parse(Element element)
   {
      NodeList children = element.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
         Node child = children.item(i);
         if (child instanceof Element)
         {
            Element childElement = (Element)child;
            if (childElement.getTagName().equalsIgnoreCase("description"))
            {
               setDescription(getTextData(childElement));
            }
            else
               if (childElement.getTagName().equalsIgnoreCase("path"))
               {
                  setApplicationPath(getTextData(childElement));
               }
               else
                  if (childElement.getTagName().equalsIgnoreCase("icon"))
                  {
                     setIconPath(getTextData(childElement));
                  }
                  else
                     if (childElement.getTagName().equalsIgnoreCase("title"))
                     {
                        setTitle(getTextData(childElement));
                     }
                     else
                        if (childElement.getTagName().equalsIgnoreCase("parentPath"))
                        {
                           setAbsoluteParentPath(getTextData(childElement));
                        }
                        else
                           if (childElement.getTagName().equalsIgnoreCase("fileType"))
                           {
                              setFileType(getTextData(childElement));
                           }
                           else
                              if (childElement.getTagName().equalsIgnoreCase("launcher"))
                              {
                                 setLauncher(getTextData(childElement));
                              }
                              else
                                 if (childElement.getTagName().equalsIgnoreCase("arguments"))
                                 {
                                    setArguments(getTextData(childElement));
                                 }
                                 else
                                    if (childElement.getTagName().equalsIgnoreCase("workingdirectory"))
                                    {
                                       setWorkingDirectory(getTextData(childElement));
                                    }
         }
      }
   }

   public void setApplicationPath(String applicationPath)
   {
      this.applicationPath = applicationPath;
   }

   public void setArguments(String arguments)
   {
      this.arguments = arguments;
   }

   public void setWorkingDirectory(String workingDirectory)
   {
      this.workingDirectory = workingDirectory;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setIconPath(String iconPath)
   {
      this.iconPath = iconPath;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * Builds a string of indent spaces: 3 gives three spaces, and zero or a negative count gives an
    * empty string.
    */
   private String getIndentString(int indent)
   {
      String s = new String("");
      for (int i = 0; i < indent; i++)
      {
         s += " ";
      }
      return s;
   }


   @Override
   public String toString()
   {
      // Title "Editor" with description "Text editor" gives "Editor (Text editor)".
      return title + " (" + description + ")";
   }

   public Icon getIcon()
   {
      return icon;
   }

   /**
    * Marks the icon as set even for null, which lets the cell renderer skip loading it again.
    */
   public void setIcon(Icon icon)
   {
      this.icon = icon;
      iconSet = true;
   }

   boolean isIconSet()
   {
      return iconSet;
   }
}
