/*
 * Root node of an ini tree that combines file metadata, table data and an arbitrary content root.
 * As an observer, it forwards export preparation to the file data and then to the content root. An
 * incoming tree is sent down one path chosen by its runtime type, and its parts replace the
 * current ones. inSeinenWertenGleich compares the three parts for equal values.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.TabellenDatenIni;

public class MstIni implements IIniFileObserver, IIniFileRoot
{
	private FileDataIni fileData;

	private TabellenDatenIni tabellenDatenIni;
	
	private Object contentRoot;

	public MstIni(ABaseDataOfMstIni baseDataOfMstIni)
	{
		super();
		// The file data starts with the number 1 and the given base data.
		this.fileData=new FileDataIni(1L, baseDataOfMstIni);
	}
	
	/** this one is framework specific */
	public MstIni()
	{
		// Leaves the file data null; delegatePrepareTo skips a null file data.
		super();
	}

	//--------------------------------------------------------------------------------------------------------
	// IIniFileRoot

	
	/**
	 * MstIni does not set default values to the contentTree on its own.
	 * This is due to the fact that this would implicate shared objects over mtuliple ini tree!
	 * 
	 * To setup default values onNewIniAvailable(baum) OR onNewIniAvailable(null) 
	 * OR you can use the GUI Pendant (Only GUI controlled default setting). 
	 * @see IIniFileRoot.getDefaultIniBaumRoot
	 * @see IIniFileObserver.onNewIniAvailable
	 */
	@Override
	public Object getDefaultIniBaumRoot()
	{
		return null;
	}
	
	//--------------------------------------------------------------------------------------------------------
	// IIniFileObserver

	@Override
	public Object onPrepareForExport() 
	{
		// The file data is prepared before the content root, and the object itself is returned as
		// the export tree, so both parts travel together.
		delegatePrepareTo(fileData);
		if(contentRoot instanceof IIniFileObserver)
		{
			try
			{
				delegatePrepareTo((IIniFileObserver)contentRoot);
			}
			catch(Exception e)
			{
				Logger.SWFW.warn("Unexpected application error on onPrepareForExport.", e);
			}
		}
		return this;
	}

	@Override
	public void onNewIniAvailable(Object iniBaumRoot)
	{
		// An MstIni passes on both its file data and its content root. A FileDataIni replaces only
		// the file data. Anything else, null included, becomes the new content root.
		if(iniBaumRoot instanceof MstIni)
		{
			onNewMstIniAvailable((MstIni)iniBaumRoot);
		}
		else if(iniBaumRoot instanceof FileDataIni)
		{
			onNewFileDataIniAvailable((FileDataIni)iniBaumRoot);
		}
		else
		{
			onNewContentRootAvailable(iniBaumRoot);
		}
	}
	
	// Getter and Setter
	
	public final Object getContentRoot()
	{
		return contentRoot;
	}

	public final void setContentRoot(Object contentRoot)
	{
		this.contentRoot = contentRoot;
	}

	public final FileDataIni getFileData()
	{
		return fileData;
	}

	public final void setFileData(FileDataIni fileData)
	{
		this.fileData = fileData;
	}

	public final TabellenDatenIni getTabellenDatenIni() 
	{
		return tabellenDatenIni;
	}

	public final void setTabellenDatenIni(TabellenDatenIni tabellenDatenIni) 
	{
		this.tabellenDatenIni = tabellenDatenIni;
	}
	
	//--------------------------------------------------------------------------------------------------------------

	public boolean inSeinenWertenGleich(MstIni other) 
	{
		if (this == other) {
			return true;
		}
		if (other == null) 
		{
			return false;
		}
		
		// Table data and content root are compared with equals, and the file data with
		// FileDataIni's own value comparison; the first mismatch returns false.
		if (!insSeinenWertenGleich(this.getTabellenDatenIni(), other.getTabellenDatenIni())) 
		{
			return false;
		}

		if (!insSeinenWertenGleich(this.getFileData(), other.getFileData()))
		{
			return false;
		}
		
		if (!insSeinenWertenGleich(this.getContentRoot(), other.getContentRoot())) 
        {
			return false;
		}

		return true;
	}
	
	//--------------------------------------------------------------------------------------------------------------

	private void delegatePrepareTo(IIniFileObserver fileData) 
	{
		try
		{
			if(fileData!=null)
				fileData.onPrepareForExport();
		}
		catch(Exception e)
		{
			Logger.SWFW.warn("Probleme mit dem Aufruf von onPrepareForExport().", e);
		}
	}

	private void onNewMstIniAvailable(MstIni mstIni) 
	{
		onNewFileDataIniAvailable(mstIni.getFileData());
		onNewContentRootAvailable(mstIni.getContentRoot());
	}

	/**
	 * The argument must be non-null, because it is notified right after it is stored; an MstIni
	 * without file data fails here.
	 */
	private void onNewFileDataIniAvailable(FileDataIni fileDataIni) 
	{
		this.setFileData(fileDataIni);
		fileDataIni.onNewIniAvailable(fileDataIni);
	}
	
	private void onNewContentRootAvailable(Object contentRoot) 
	{
		// The root is stored before the checks, so a rejected root remains set when the
		// AssertionError is thrown.
		this.setContentRoot(contentRoot);
		
		if(contentRoot==null)
		{
			return;
		}

		if(contentRoot instanceof MstIni)
		{
			throw new AssertionError("Can not be MstIni due to less general polymorphic function.");
		}
		if(contentRoot instanceof FileDataIni)
		{
			throw new AssertionError("Can not be FileDataIni due to less general polymorphic function.");
		}
		// An observer root is notified with itself as the new tree, and any exception it throws is
		// logged as an error.
		if(contentRoot instanceof IIniFileObserver)
		{
			try
			{
				((IIniFileObserver)contentRoot).onNewIniAvailable(contentRoot);
			}
			catch(Exception e)
			{
				Logger.SWFW.error("Unexpected application error on fireOnNewIniAvailable.", e);
			}
		}
	}
	
	/**
	 * Identical references, including two nulls, count as equal; a null left side against a
	 * non-null right side is unequal.
	 */
	private boolean insSeinenWertenGleich(Object lhs, Object rhs) 
	{
		if (lhs == rhs) 
		{
			return true;
		}
		if (lhs == null) 
		{
			return false;
		}

		return lhs.equals(rhs);
	}
	
	private boolean insSeinenWertenGleich(FileDataIni lhs, FileDataIni rhs) 
	{
		if (lhs == rhs) 
		{
			return true;
		}
		if (lhs == null) 
		{
			return false;
		}
		return lhs.insSeinenWertenGleich(rhs);
	}
}
