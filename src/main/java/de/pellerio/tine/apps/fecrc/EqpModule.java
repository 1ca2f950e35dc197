/*
 * Holds a server module on a front end, identified by context, server and local name, with a set
 * of alias modules that only affect its display text. Equality and hashing use exactly those three
 * fields, so duplicate aliases collapse in the HashSet and a module is never its own alias.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.HashSet;
import java.util.Objects;

public class EqpModule {

   public final String server;
   public final String localName;
   public final String context;
   private String name;
   private HashSet<EqpModule> aliases = new HashSet<>();

   public EqpModule(final String context, final String server, final String localName) {
      this.server = server;
      this.context = context;
      this.localName = localName;
   }

   @Override
   public String toString() {
      if (name == null) {
         StringBuilder sb = new StringBuilder(100);
         sb.append(server);
         for (EqpModule m : aliases) {
            sb.append(" alias ");
            sb.append(m.server);
         }
         sb.append(" [");
         sb.append(localName);
         sb.append(']');
         name = sb.toString();
      }
      return name;
   }

   /**
    * Adds a module as an alias of this one, unless it equals this module.
    *
    * @param appended EqpModule
    */
   public void append(final EqpModule appended) {
      if (equals(appended)) {
         return;
      }
      aliases.add(appended);
   }

   @Override
   public int hashCode() {
      return Objects.hash(context, localName, server);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      EqpModule other = (EqpModule) obj;
      return Objects.equals(context, other.context) && Objects.equals(localName, other.localName)
            && Objects.equals(server, other.server);
   }

}
