/*
 * Parses profile-update XML with SAX and applies each element to HotspotDB as it starts, instead
 * of building objects first. A profile element opens a database transaction and records its count,
 * total and id. The nested add, delete and deleteall elements change stored profiles and the
 * HotspotService preferred list. The closing profile element commits only if no step has failed,
 * then ends the transaction. Once mError is set, every later startElement does nothing for the
 * rest of this handler's life.
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for profile updates: applies the add, delete and deleteall
 * elements to the HotspotDB within one transaction per profile element.
 */

public class ProfileXMLHandler extends DefaultHandler 
{
    private static final String              TAG = "HotspotProfileXMLHandler";
    private List<HotspotProfile>             profiles;
    private StringBuilder                    text;
    private String                           profileSsid;
    private String                           profileWepKey;
    private String                           profilePsk;
    private int                              profilePriority;
    private int                              profileCpid;
    private int                              profileWildcard;
    private HotspotDB                        mDB;
    private int                              mProfileCount;
    private int                              mProfileTotal;            
    private String                           mProfileUpdateId;
    /**
     * Set when addProfile or deleteProfile returns false. It blocks all further startElement work
     * and the commit in endElement, and nothing here resets it.
     */
    private boolean                          mError;
    
    private Context                          mContext;
    private HotspotService                   mService;

    /**
     * Plain field holder. OftSeenHotspotDialog fills ssid (hex-encoded), wepkey or psk, and rsn,
     * then hands it to HotspotUtil.addNetworkEntry.
     */
    public static class HotspotProfile {
        String  ssid;
        String  bssid;
        String  wepkey;
        String  psk;
        boolean rsn;
        boolean secure;
        boolean ssidBlacklisted;
        boolean bssidBlacklisted;
        int     wildcard;
        int     priority;
        int     cpid;
    }

    public ProfileXMLHandler(Context context, HotspotDB db, HotspotService service)
    {
        super();
        profiles = new ArrayList<HotspotProfile>();
        text = null;
        
        profileSsid = null;
        profileWepKey = null;
        profilePsk = null;
        profilePriority = 0;
        profileCpid = 0;
        profileWildcard = 0;
        mDB = db;
        mContext = context;
        mService = service;
            
        mProfileCount = 0;
        mProfileTotal = 0;
        mProfileUpdateId = null;
        mError = false;
    }

    /**
     * Returns the total attribute of the latest profile element, or 0 before one has been parsed.
     */
    public int getmProfileTotal() {
        return mProfileTotal;
    }
    
    public String getmProfileUpdateId() {
        return mProfileUpdateId;
    }    
    
    public void clear() {
        profiles = new ArrayList<HotspotProfile>();
    }

    /**
     * Clears the per-element fields so values from an earlier add do not carry into the next
     * element. For example, a delete without a cpid keeps profileCpid at 0.
     */
    private void resetCurrentProfile() {
        profileSsid = null;
        profileWepKey = null;
        profilePsk = null;
        profilePriority = 0;
        profileCpid = 0;
        profileWildcard = 0;	
    }

    public List<HotspotProfile> getData() {
        return profiles;
    }
    
    /**
     * Performs the database action for a profile, deleteall, add or delete element.
     */
    public void startElement(String uri, String name,
            String qName, Attributes atts) {
        if ( !mError ) {
            String item = name.trim();
            try {
                if (item.equals("profile")) {
                    // A missing or non-numeric count or total makes parseInt throw. The catch
                    // below logs it and sets mError, and transStart is then skipped.
                    mProfileCount = Integer.parseInt(atts.getValue("count"));
                    mProfileTotal = Integer.parseInt(atts.getValue("total"));
                    mProfileUpdateId = atts.getValue("id");
                    Hotspot.hotspotLog(TAG, "Have profile element!!!, " + mProfileCount + " " + mProfileTotal + " " + mProfileUpdateId);
                    mDB.transStart();   //begins the DB transaction

                } else if (item.equals("deleteall")) {
                    Hotspot.hotspotLog(TAG, "deleteall");
                    // deleteall trims the preferred list with -1 and true, then clears every
                    // stored profile inside the open transaction.
                    mService.trimPreferredList(-1, true);
                    mDB.clearProfiles();

                } else if (item.equals("add")) {
                    resetCurrentProfile();
                    profilePriority = Integer.parseInt(atts.getValue("priority"));
                    profileCpid =     Integer.parseInt(atts.getValue("cpid"));
                    profileSsid =     atts.getValue("ssid");
                    profileWepKey =  atts.getValue("wep");
                    profilePsk =     atts.getValue("psk");
                    // Any value of the wildcard attribute, or a '%' in the ssid, marks the profile
                    // as a wildcard. Example: ssid "Cafe%" gives 1. A missing ssid makes contains
                    // throw; the catch logs it, sets mError and nothing is added.
                    if (atts.getValue("wildcard") != null  || profileSsid.contains("%")) 
                        profileWildcard = 1;
                    else profileWildcard = 0;
                    if(!mDB.addProfile(profileSsid, profilePriority, profileWildcard, profilePsk, profileWepKey, profileCpid)) mError=true;

                } else if (item.equals("delete")) {
                    resetCurrentProfile();
                    String cpid = atts.getValue("cpid");
                    if (cpid != null) profileCpid = Integer.parseInt(cpid);
                    profileSsid = atts.getValue("ssid");
                    
                    // a delete without ssid for the configured cpid removes all profiles of that cpid
                    if ((profileCpid != 0) && (profileCpid == mContext.getResources().getInteger(R.integer.ewfn_cpid)) && (profileSsid == null)) {
                        Hotspot.hotspotLog(TAG, "delete cpid " + profileCpid);
                        mService.trimPreferredList(-1, true);
                        mDB.deleteProfile(null, profileCpid);
                    } else if (profileSsid != null) {
                        // Deletes by ssid and cpid, with cpid 0 when the attribute is absent. Only
                        // if that succeeds is the ssid removed from the preferred list, and the
                        // flag passed says whether the element had a wep or psk attribute.
                        if(!mDB.deleteProfile(profileSsid,profileCpid)) mError=true;
                        else { 
                            mService.removeFromPreferredList(profileSsid, ((atts.getValue("wep") != null)
                                                             || (atts.getValue("psk") != null)));
                        }
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "startElement " + e);
                mError = true;
            }
        }
    }
    
    /**
     * Handle ending an XML tag.
     **/
    public void endElement(String uri, String name, String qName) {
        try {
            String item = name.trim();
            // transEnd runs even after an error; transSuccessful is called only when mError is
            // false, so a failed add or delete leaves the transaction uncommitted and the update
            // id null.
            if (item.equals("profile")) {   //End the transaction
                if(!mError) mDB.transSuccessful();
                else mProfileUpdateId = null;   // nothing was stored, so the update has no new id
                mDB.transEnd();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "endElement " + e);
        }
    }

    /**
     * Append the current value read.
     */
    public void characters(char ch[], int start, int length) {
        // Appends only while text is non-null; any exception is logged and dropped so parsing
        // continues.
        try {
            if (text != null) {
                text.append(ch, start, length);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog( TAG, "Exception in characters() " + e );
        }
    }
}
