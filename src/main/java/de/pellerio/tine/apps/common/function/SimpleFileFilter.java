/*
 * File chooser filter whose description and acceptance test are fixed when it is made; accept
 * hands each file to the predicate, and getDescription returns the stored text.
 */
package de.pellerio.tine.apps.common.function;

import java.io.File;
import java.util.function.Predicate;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter given by a description and a predicate.
 */
public class SimpleFileFilter extends FileFilter
{
   private final String description;
   private final Predicate<File> accept;
   
   public SimpleFileFilter(String description, Predicate<File> accept)
   {
      this.description = description;
      this.accept = accept;
   }
   
   @Override
   public boolean accept(File f)
   {
      // Directories are passed here too, so the predicate decides about them as well as about
      // plain files.
      return accept.test(f);
   }
   
   @Override
   public String getDescription()
   {
      return description;
   }
}
