/*
 * Callback that receives the ServerAnwahl after the server choice changes.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public interface IServerAnwahlObserver {

	public void onServerAnwahlChange(ServerAnwahl anwahl);

}
