package ttf.doocs.clnt;

public class ZmqMessageHeader {

  public enum ZmqTransactionType {

    PING, // used for connectivity checks
    GET, // client requests to read property values from server
    SET, // client requests to write property values to server
    NAMES, // names and access controls / types for buffer construction
    REPLY, // server answers to client requests
    PUB
  };

  public enum ZmqError {

    NO_ERROR,
    PROTOCOL,
    TIMEOUT,
    SEND,
    RECEIVE,
    SUBSCRIPTION,
    ILLEGAL_MESSAGE,
    AUTHORIZATION,
    ILLEGAL_PARAMETER,
    SERIALIZATION
  };

  //--------------------- members------------------------------------------
  public short version = 2;
  public short type;

  public int uid = 0;
  public int gid = 0;

  public String address;

  public void ZmqMessageHeader() {
  }

  //--------------------- equals ------------------------------------------
  public boolean equals(final ZmqMessageHeader mh) {
    return (version == mh.version
            && type == mh.type
            && uid == mh.uid
            && gid == mh.gid
            && address.equalsIgnoreCase(mh.address));
  }

}
