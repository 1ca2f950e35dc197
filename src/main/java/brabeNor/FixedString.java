/*
 * Fixed-size byte buffer for structure text fields; toString stops at the first zero byte, so
 * {'A','B',0,'C'} gives "AB".
 */
package brabeNor;

public class FixedString  {
	byte[] body;
	
	public FixedString(int size){
		body=new byte[size];
	}
	
	@Override
	public String toString(){
		for(int i=0; i<body.length; i++) {
			if( (body[i]==0)){
				return new String(body,0,i);
			}
		}		
		return new String(body);
	}
	
	public byte[] getBytes() {
		return body;
	}
};
