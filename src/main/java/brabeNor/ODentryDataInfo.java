/*
 * Tagged structure named ODENTRYINFO whose index, subindex, type, size and 512-byte data fields
 * are registered in declaration order, with initDone called after the last one.
 */
package brabeNor;

import de.pellerio.tine.structUtils.TTaggedStructure;

class ODentryDataInfo extends TTaggedStructure {
  public int [] index=new int[1];
  public int [] subindex=new int[1];
  public int [] dataCanType=new int[1];
  public int [] dataSize=new int[1];
  public byte [] data=new byte[512];
  ODentryDataInfo() {
    super("ODENTRYINFO");
    addField(index,"index");
    addField(subindex,"subindex");
    addField(dataCanType,"dataCanType");
    addField(dataSize,"dataSize");
    addField(data,"data");
    initDone();
  }
}
