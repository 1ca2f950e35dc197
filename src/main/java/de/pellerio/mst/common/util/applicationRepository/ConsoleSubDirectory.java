/*
 * One folder node of the repository tree, holding child folders and applications in insertion
 * order plus a description and a parent link. parse builds the subtree recursively from an XML
 * element, merging subDirectory elements that share a relativePath into one node and filling each
 * application from its element. getIndex, getSize and findAppInfo serve the tree model and the
 * repository, with subdirectories numbered before applications.
 */
package de.pellerio.mst.common.util.applicationRepository;

import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class ConsoleSubDirectory
{
   private final LinkedList<ConsoleSubDirectory> subdirectories = new LinkedList<>();
   private final LinkedList<ConsoleApplicationInfo> consoleApplicationInfos = new LinkedList<>();
   private final String relativePath;
   private String description;
   /**
    * Null for root directories, which the repository creates with the one-argument constructor;
    * isRoot depends on this.
    */
   private ConsoleSubDirectory parent;

   public String getRelativePath()
   {
      return relativePath;
   }

   ConsoleSubDirectory(String relativePath)
   {
      this(relativePath, null);
   }

   ConsoleSubDirectory(String relativePath, ConsoleSubDirectory parent)
   {
      this.parent = parent;
      this.relativePath = relativePath;
      this.description = new String("");
   }

   ConsoleApplicationInfo getApplication(int index)
   {
      return consoleApplicationInfos.get(index);
   }

   int getApplicationCount()
   {
      return consoleApplicationInfos.size();
   }

   /**
    * Applications are numbered after all subdirectories to match the tree model's getChild: with 2
    * subdirectories, the application at list position 1 gets index 3. Matching uses equals, and -1
    * means not found.
    */
   int getIndex(Object o)
   {
      if (o instanceof ConsoleApplicationInfo)
      {
         for (int i=0; i<consoleApplicationInfos.size(); i++)
         {
            if (o.equals(consoleApplicationInfos.get(i)))
               return subdirectories.size()+i;
         }
         return -1;
      }

      for (int i=0; i<subdirectories.size(); i++)
      {
         if (o.equals(subdirectories.get(i)))
            return i;
      }

      return -1;
   }
   
   ConsoleSubDirectory getSubdir(int index)
   {
      return subdirectories.get(index);
   }

   int getSubdirCount()
   {
      return subdirectories.size();
   }

   
   int getSize()
   {
      return getSubdirCount() + getApplicationCount();
   }
   
   /**
    * Returns the existing child with the same relative path if there is one, discarding csd;
    * otherwise appends csd and returns it.
    */
   private ConsoleSubDirectory addOrMerge(ConsoleSubDirectory csd)
   {
      for (ConsoleSubDirectory c : subdirectories)
      {
         if (c.getRelativePath().equals(csd.getRelativePath()))
            return c;
      }

      subdirectories.add(csd);
      return csd;
   }

   void dump(int indent)
   {
      String ind = getIndentString(indent);
      System.out.println(ind + "*");
      System.out.println(ind + "ConsoleSubDirectory: " + description + " (path = " + relativePath + ")");
      for (ConsoleSubDirectory csd : subdirectories)
      {
         csd.dump(indent + 5);
      }
      for (ConsoleApplicationInfo cai : consoleApplicationInfos)
      {
         cai.dump(indent + 5);
      }
   }

   void parse(Element element)
   {
      NodeList children = element.getChildNodes();

      for (int i = 0; i < children.getLength(); i++)
      {
         Node child = children.item(i);
         if (child instanceof Element)
         {
            Element childElement = (Element)child;
            if (childElement.getTagName().equalsIgnoreCase("subDirectory"))
            {
               String path = childElement.getAttribute("relativePath");
               // DOM getAttribute returns "" for a missing attribute, so the hasAttribute test is
               // what selects "unknown".
               if (path == null || !childElement.hasAttribute("relativePath"))
                  path = "unknown";

               ConsoleSubDirectory csd = new ConsoleSubDirectory(path, this);
               // Parsing into the returned node lets repeated subDirectory elements with the same
               // relativePath add to one folder: two "tools" elements give a single "tools" node
               // holding both elements' content.
               csd = addOrMerge(csd);
               csd.parse(childElement);
            }
            else
               if (childElement.getTagName().equalsIgnoreCase("application"))
               {
                  ConsoleApplicationInfo cai = new ConsoleApplicationInfo();
                  // The info is added before parsing, so it stays in the list even when its
                  // element has no recognised tags.
                  consoleApplicationInfos.add(cai);
                  cai.parse(childElement);
                  // The application file is read only when the element gave no description; for
                  // file types other than jnlp that call changes nothing.
                  if (cai.getDescription().isEmpty())
                     cai.readInfoFromApplicationFile();
               }
               else
                  if (childElement.getTagName().equalsIgnoreCase("description"))
                  {
                     // A description element with no child node leaves the previous description in
                     // place.
                     Text textNode = (Text)childElement.getFirstChild();
                     if (textNode != null)
                     {
                        String d = textNode.getData().trim();
                        setDescription(d);
                     }
                  }
         }
      }
   }

   String getDescription()
   {
      return description;
   }

   void setDescription(String description)
   {
      this.description = description;
   }

   /**
    * Links this folder as the new child's parent; applications keep no parent link.
    */
   void add(ConsoleSubDirectory csd)
   {
      csd.setParent(this);
      subdirectories.add(csd);
   }

   void add(ConsoleApplicationInfo cai)
   {
      consoleApplicationInfos.add(cai);
   }

   private String getIndentString(int indent)
   {
      String s = new String("");
      for (int i = 0; i < indent; i++)
      {
         s += " ";
      }
      return s;
   }

   private void setParent(ConsoleSubDirectory parent)
   {
      this.parent = parent;
   }

   boolean isRoot()
   {
      if (parent == null)
         return true;

      return false;
   }

   @Override
   public String toString()
   {
      return relativePath;
   }

   /**
    * Depth first: this folder's applications in list order, then each subdirectory in turn; the
    * first exact path match wins, or null if none matches.
    */
   ConsoleApplicationInfo findAppInfo(String path)
   {
      for (ConsoleApplicationInfo cai : consoleApplicationInfos)
      {
         if (cai.getApplicationPath().equals(path))
            return cai;
      }

      for (ConsoleSubDirectory csd : subdirectories)
      {
         ConsoleApplicationInfo info = csd.findAppInfo(path);

         if (info == null)
            continue;

         return info;
      }

      return null;
   }
}
