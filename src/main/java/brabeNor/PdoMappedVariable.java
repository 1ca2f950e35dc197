/*
 * Tagged structure named MAPPEDVAR for one mapped variable. It holds index, subindex, eight-byte
 * value and update-time buffers, size, format, npdos, a sixteen-entry pdos array and a 64-byte
 * name.
 */
package brabeNor;

import de.pellerio.tine.structUtils.TTaggedStructure;

public class PdoMappedVariable extends TTaggedStructure {
  public short [] index=new short[1];
  public short [] subindex=new short[1];
  public byte[] dataValue=new byte[8];
  public byte [] updateTime=new byte[8];
  public short [] dataSize=new short[1];
  public short [] dataFormat=new short[1];
  public short [] npdos=new short[1];
  public short [] pdos=new short[16];
  public FixedString variableName=new FixedString(64);

  PdoMappedVariable() {
    super("MAPPEDVAR");
    addField(index,"index");
    addField(subindex,"subindex");
    addField(dataValue,"dataValue");
    addField(updateTime,"updateTime");
    addField(dataSize,"dataSize");
    addField(dataFormat,"dataFormat");
    addField(npdos,"npdos");
    addField(pdos,"pdos");
    // The name is registered through the byte array of its FixedString rather than through the
    // FixedString itself.
    addField(variableName.getBytes(),"variableName");
    initDone();
  }
}
