/*
 * Plain holder for one named value with its type code and size.
 */
package ttf.doocs.clnt;

public class ZmqField {

  public String name;
  public int type;
  public int size;
  public Object value;

  public ZmqField(String n, int t, int s, Object v) {
    name = n;
    type = t;
    size = s;
    value = v;
  }

}
