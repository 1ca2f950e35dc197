/*
 * Tree node named Devices that keeps one summary state for all devices and opens their control
 * panel.
 */
package brabeNor;

// Meta node for all devices
public class CanDevices extends Node {

    /**
     * Starts at 0, equal to BOOT_UP, so the unknown group icon shows until setEffectiveState runs.
     */
    private int effectiveState = 0;

    CanDevices() {

        super();
        this.setName("Devices");
    }

    public void showControlPanel() {

        TicomView.BrabeNor.showDevicesControlPanel(this);
    }

    int getEffectiveState() {

        return (effectiveState);
    }

    /**
     * Priority is no heartbeat, then stopped, then pre-operational; nOp is not read. Example:
     * nPre=2, nStopped=1, nNoHeartBeat=0 gives STOPPED; all zeros give OPERATIONAL.
     */
    void setEffectiveState(int nPre, int nOp, int nStopped, int nNoHeartBeat ) { 
        
        // Anzahl von Nodes im pre-operational, operational, stopped state und ohne HeartBeat 
        
        if( nNoHeartBeat > 0 ) {
            
            effectiveState = BusInfo.HEARTBEAT_TIMEOUT;
            return;
        }
        
        if( nStopped > 0 ) {
            
            effectiveState = BusInfo.STOPPED;
            return;
        }
        
        if( nPre > 0 ) {
            
            effectiveState = BusInfo.PREOPERATIONAL;
            return;
        }
        
        effectiveState = BusInfo.OPERATIONAL;
    }
}
