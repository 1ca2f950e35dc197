/*
 * Single JMX MBean per JVM that counts live frame controllers and hands out ids for their MBean
 * names. It emits attribute-change notifications when the count changes, and a "heartbeat"
 * notification every 3 s while its repeating timer runs. The frame controllers drive it: the first
 * one registers it and sets notificationsEnabled and the heartbeat from its remote handshake. Each
 * controller constructor calls getNextId and increment, and each close calls decrement. While
 * notificationsEnabled is false the count still changes, but no notification is sent.
 */
package de.pellerio.mst.libs.framework.mstapp.util.camInstrumentation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.swing.Timer;

/**
 * Manages the CAMFrameControllers belonging to one application (JVM);
 */
public class CAMframeControlManager implements
        CAMframeControlManagerMBean, NotificationEmitter {

    private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
    private long seqNumber;

    /**
     * The constructor does not start this timer; only enableHeartBeatGenerator(true) does.
     */
    private Timer heartBeatTimer;
    /**
     * The count goes up and down while idCounter only grows: with three controllers created and
     * one closed, the count is 2 and the next id is 4.
     */
    private int frameControllerCount;
    private int idCounter;
    private boolean notificationsEnabled;
    
    public CAMframeControlManager(){
        this.heartBeatTimer=new Timer(3000,new HeartBeatTimerListener());
        notificationsEnabled=false;
        idCounter=0;
        frameControllerCount=0;

    }

    public int getFrameControllerCount() {
        return frameControllerCount;
    }

    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] {
            new MBeanNotificationInfo(
                new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE},
                //notification types
                AttributeChangeNotification.class.getName(), //notification class
                "Number of CAMframeControllers has changed") }; //description
    }

    @Override
    public void removeNotificationListener(NotificationListener listener) {
        // ListenerNotFoundException is printed instead of thrown, which the narrower override
        // allows; the same holds for the filtered variant below.
        try {
            broadcaster.removeNotificationListener(listener);
        }
        catch (ListenerNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        try {
            broadcaster.removeNotificationListener(listener, filter, handback);
        }
        catch (ListenerNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Post-increment gives 0, 1, 2 and so on, in one sequence shared by count notifications and
     * heartbeats.
     */
    public synchronized long getNextSeqNumber(){
        return seqNumber++;
    }

    @Override
    public int getCount() {
        return frameControllerCount;
    }

    public boolean register() {
        try {
            MBeanServer mbs=ManagementFactory.getPlatformMBeanServer();
            // The name is fixed, so a second registration fails with
            // InstanceAlreadyExistsException, a JMException; it is printed and false is returned.
            mbs.registerMBean(this,new ObjectName("camAgent:type=CAMframeControlManager"));
            return true;
        }
        catch (JMException ex) {
            ex.printStackTrace();
        }return false;
    }

    public void increment() {
        frameControllerCount++;
        // The count changes even when notifications are off, so getCount stays correct without
        // notifying anyone.
        if(!notificationsEnabled)return;
        
        System.out.println("sending notification: CAMframeControllers count changed");

        AttributeChangeNotification notification= new AttributeChangeNotification(
                this, getNextSeqNumber() ,0,"CAMframeControllers count incremented", "frameControllerCount","int",frameControllerCount-1,frameControllerCount);
        broadcaster.sendNotification(notification);
    }

    public void decrement() {
        frameControllerCount--;
        if(!notificationsEnabled)return;
        
        System.out.println("sending notification: CAMframeControllers count changed");

        AttributeChangeNotification notification= new AttributeChangeNotification(
                this, getNextSeqNumber() ,0,"CAMframeControllers count decremented", "frameControllerCount","int",frameControllerCount+1,frameControllerCount);
        broadcaster.sendNotification(notification);
    }


    public int getNextId() {
        // Pre-increment, so the first id handed out is 1.
        return ++idCounter;
    }

    void enableHeartBeatGenerator(boolean enabled) {
        if(enabled){
            // Repeats are switched on so that the 3000 ms timer keeps firing instead of running
            // once.
            heartBeatTimer.setRepeats(true);
            heartBeatTimer.start();
        } else {
            heartBeatTimer.stop();
        }
    }

    void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    boolean getNotificationsEnabled(){
        return notificationsEnabled;
    }



    private class HeartBeatTimerListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            sendHeartBeat();
        }
    }

        private void sendHeartBeat() {
            // Even while the timer runs, no heartbeat goes out unless notifications are enabled.
            if(!notificationsEnabled)return;

        Notification notification= new Notification(
                AttributeChangeNotification.ATTRIBUTE_CHANGE, //notification type
                this, //mbean Source
                getNextSeqNumber(), //sequence number
                "heartbeat");
        broadcaster.sendNotification(notification);
        }


}
