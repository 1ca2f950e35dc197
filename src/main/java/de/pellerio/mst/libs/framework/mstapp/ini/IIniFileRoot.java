package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Die Wurzel einer Ini Datei. Sie traegt den Inhalt (Content Root), den die Beobachter der Datei bekommen.
 */
public interface IIniFileRoot {

	public Object getContentRoot();

	public void setContentRoot(Object contentRoot);

}
