/*
 * Keeps process-wide smart card state for a server: it starts the framework, holds the card
 * service and terminal registries, and hands out numeric handles for clients and inserted cards.
 * initializeOCF must run before any method that uses the registries, because they stay null until
 * then. Card handles are built from terminal events and stored in two tables, one by handle number
 * and one by reader name; the tables are changed together under one lock, and removeHandle drops
 * an entry from both. Terminal lists and lookups for a client are filtered by its display, its
 * filter key and the terminal's own authorization check. A property listener registered at class
 * load rebinds cards still on the unknown-card service when some service's ATR property changes.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.unknowncard.UnknownCardServiceFactory;
import com.sun.opencard.utils.OCFUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * OCFServer - a class that dispatches service requests
 * directly to the ocfcard and terminal libraries. It contains a global
 * CardServiceRegistry and CardTerminalRegistry object. It also
 * strives to keep track of the objects that can be stored in the long handles
 * returned by the OCF methods.
 */

public class OCFServer {

  /**
   * Counters for the next handle numbers; both start at 1 and only increase, so 0 is never issued
   * and a removed handle's number is not reused.
   */
  private static long curClientHandle = 1;
  private static long curCardHandle = 1;
  private static Hashtable clientHandles = new Hashtable();
  /**
   * Table keyed by Long handle number; cardHandlesByReaderName below maps reader names to the same
   * handle objects, and both change together inside synchronized(cardTableLock).
   */
  private static Hashtable cardHandles = new Hashtable(); // key is card handle
  // value
  private static HashMap cardHandlesByReaderName = new HashMap(); // secondary
  // index of
  // cardHandles

  private static String cardTableLock = "cardTableLock";

  /**
   * Client/card pairings; getPair and removePair match on both handles with equals, and addPair
   * does not check for duplicates.
   */
  private static Vector pairs = new Vector();

  /**
   * Both registries stay null until initializeOCF assigns them, so lookups made before that throw
   * NullPointerException.
   */
  private static CardServiceRegistry cardServiceRegistry = null;
  private static CardTerminalRegistry cardTerminalRegistry = null;
  /**
   * Highest client version checkVersion accepts.
   */
  private static float OCF_version = 1.0f;

  /**
   * Fallback factory appended last to the service registry; updateCardHandles uses its name to
   * find cards still bound to it.
   */
  private static UnknownCardServiceFactory unknownCardServiceFactory;

  /**
   * Created and registered once, in the static block, as soon as the class loads.
   */
  private static ATRPropertyChangeListener propertyChangeListener = new ATRPropertyChangeListener();
  static {
    OCFUtils.addPropertyChangeListener(propertyChangeListener);
  }

  public static void addPair(OCFPair p) {
    pairs.addElement(p);
  }

  /**
   * Accepts any version up to and including OCF_version: 0.9 and 1.0 return true, 1.1 returns
   * false.
   */
  public static boolean checkVersion(float version) {
    if (version > OCF_version)
      return false;
    else
      return true;
  }

  /**
   * Returns null without registering anything when the slot reports no card ID or reading it
   * throws. The handle number is taken and incremented under cardTableLock, so concurrent calls
   * never share a number.
   */
  public static OCFCardHandle createCardHandle(CardTerminalEvent evt) {

    debug("createCardHandle", "");
    Slot slot = evt.getSlot();
    CardID card = null;
    try {
      card = slot.getCardID();
      if (card == null) {
        return null;
      }
    } catch (CardTerminalException e) {
      return null;
    }
    // The factory is looked up before taking the lock; only the table updates and the counter step
    // are guarded.
    CardServiceFactory csf = cardServiceRegistry.find(card);
    OCFCardHandle ch;
    synchronized (cardTableLock) {
      ch = new OCFCardHandle(curCardHandle, evt, slot, card);
      ch.setCardServiceFactory(csf);

      cardHandles.put(new Long(curCardHandle), ch);
      cardHandlesByReaderName.put(ch.getReaderName(), ch);

      curCardHandle++;
    }
    return ch;
  }

  /**
   * Synchronized on the class, a different lock from cardTableLock. Returns the number just
   * assigned by post-increment: the first call returns 1 and leaves the counter at 2. The passed
   * handle is stored inside the object, not used as the key.
   */
  public static synchronized long createClientHandle(String name, long handle, String display, String filterKey) {

    OCFClientHandle ocfch = new OCFClientHandle(name, curClientHandle, handle, display, filterKey);
    clientHandles.put(new Long(curClientHandle), ocfch);
    return curClientHandle++;
  }

  /**
   * Any exception from the debug output is swallowed so logging never disturbs the caller.
   */
  private static void debug(String method, String message) {
    try {
      OCFDebug.debugln("OCFServer : <" + method + "> " + message);
    } catch (Exception e) {
      // do nothing
    }
  } // debug

  /**
   * Returns null for a number that is not registered.
   */
  public static OCFCardHandle getCardHandle(long handle) {
    return (OCFCardHandle) (cardHandles.get(new Long(handle)));
  }

  /**
   * Without a reader name, takes whatever handle the number table enumerates first; Hashtable
   * order is not handle order, so with several cards this need not be the oldest. With a reader
   * name, uses the secondary index. A null cardType accepts any card; otherwise it must equal the
   * handle's card name.
   */
  public static OCFCardHandle getCardHandle(String cardType, String readerName) {

    debug("getCardHandle", "");

    OCFCardHandle card = null;

    synchronized (cardTableLock) {
      if (readerName == null) {
        Enumeration e = cardHandles.elements();
        if (e.hasMoreElements() != true)
          return null;
        card = (OCFCardHandle) e.nextElement();
      } else {
        // get card handle for given reader name

        card = (OCFCardHandle) cardHandlesByReaderName.get(readerName);
        if (card == null)
          return null;
      }
    }

    // The type check runs after the lock is released, on the handle already fetched.
    if (cardType != null && !cardType.equals(card.getCardName()))
      return null;

    debug("getCardHandle", "returning " + card);
    return card;
  }

  public static OCFClientHandle getClientHandle(long handle) {

    return (OCFClientHandle) clientHandles.get(new Long(handle));
  }

  /**
   * Linear scan returning the first pair whose client and card handles both equal the arguments,
   * or null.
   */
  public static OCFPair getPair(OCFClientHandle c, OCFCardHandle ch) {

    for (int i = 0; i < pairs.size(); i++) {
      OCFPair p = (OCFPair) pairs.elementAt(i);
      if (p.getClientHandle().equals(c) && p.getCardHandle().equals(ch))
        return p;
    }
    return null;
  }

  /**
   * Returns null when no terminal has that name; otherwise the named property from the terminal's
   * features.
   */
  public static String getTerminalInfo(OCFClientHandle client, String name, String property) {

    CardTerminal ct = cardTerminalRegistry.cardTerminalForName(name);
    if (ct == null)
      return null;

    return ct.features().getProperty(property);
  } // getTerminalInfo

  /**
   * The two wildcard names pass through unchanged, with no lookup or access check. Otherwise the
   * plain name is tried first, then name + "|" + display, where the filter key replaces the
   * display unless it is ":*". Example: name "r1", display ":0", key ":*" gives the fallback
   * "r1|:0". Returns null when neither name exists or the client's UID is not authorized.
   */
  public static String getTerminalRawName(OCFClientHandle client, String name) {

    if (name.equals(OCFConstants.OCF_WaitForCardSpec_AnyReader)
        || name.equals(OCFConstants.OCF_WaitForCardSpec_DefaultReader))
      return name;

    String display = client.getDisplay();
    String filterKey = client.getFilterKey();

    if (!filterKey.equals(":*"))
      display = filterKey;

    String rawName_extended = name + "|" + display;
    String rawName_actual = name;

    CardTerminal ct = cardTerminalRegistry.cardTerminalForName(rawName_actual);

    if (ct == null) {
      rawName_actual = rawName_extended;
      ct = cardTerminalRegistry.cardTerminalForName(rawName_actual);
    }

    if (ct != null && isTerminalAccessable(ct, client.getUID()))
      return rawName_actual;
    else
      return null;
  } // getTerminalRawName

  /**
   * Errors from SmartCard.start are only printed, so the registries are still fetched afterwards.
   */
  public static void initializeOCF() {

    debug("initializeOCF", "");

    try {
      SmartCard.start();

    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    } catch (CardServiceException cse) {
      cse.printStackTrace();
    } catch (OpenCardPropertyLoadingException opple) {
      opple.printStackTrace();
    } catch (CardTerminalException cte) {
      cte.printStackTrace();
    }
    cardServiceRegistry = CardServiceRegistry.getRegistry();

    unknownCardServiceFactory = new UnknownCardServiceFactory();
    // Added at the end of the registry's factory list, after the configured factories.
    cardServiceRegistry.addToEnd(unknownCardServiceFactory);

    cardTerminalRegistry = CardTerminalRegistry.getRegistry();

    debug("initializeOCF", "complete");
  } // initializeOCF

  public static boolean isSupportedCard(String name) {
    return (cardServiceRegistry.getCardServiceFactory(name) != null);
  } // isSupportedCard

  public static boolean isSupportedReader(String name) {
    return (cardTerminalRegistry.cardTerminalForName(name) != null);
  } // isSupportedReader

  /**
   * Defers entirely to the terminal's own authorization for the given UID.
   */
  private static boolean isTerminalAccessable(CardTerminal ct, long uid) {
    if (ct.isClientAuthorized(uid))
      return true;
    else
      return false;
  } // isTerminalAccessable

  /**
   * Returns false for an unknown name. Otherwise visible when the client's key is ":*" or equals
   * the terminal's filter key, and in either case only if the client's UID is authorized.
   */
  public static boolean isTerminalVisible(OCFClientHandle client, String name) {

    CardTerminal ct = cardTerminalRegistry.cardTerminalForName(name);
    if (ct == null)
      return false;

    String rawname_filterKey = ct.getFilterKey();
    String filterKey = client.getFilterKey();
    String display = client.getDisplay();

    boolean everything = filterKey.equals(":*");
    boolean nameMatch = filterKey.equals(rawname_filterKey);
    if (everything) {
      nameMatch = nameMatch || display.equals(rawname_filterKey);
    }

    if (everything || nameMatch) {
      if (isTerminalAccessable(ct, client.getUID()))
        return true;
      else
        return false;
    } else
      return false;
  } // isTerminalVisible

  /**
   * Copies factory names into a new Vector, so callers enumerate a snapshot rather than the
   * registry itself.
   */
  public static Enumeration listSupportedCards() {

    Vector supportedCards = new Vector();

    Enumeration e = cardServiceRegistry.getCardServiceFactories();

    while (e.hasMoreElements()) {
      CardServiceFactory csf = (CardServiceFactory) e.nextElement();
      supportedCards.add(csf.getName());
    }
    return supportedCards.elements();
  } // listSupportedCards

  /**
   * Lists accessible terminals, moving the configured default reader to the front. A matching
   * terminal is shown without its "|key" suffix; under ":*" other terminals keep their full name.
   * Example, display ":0", key ":*": "r1|:0" with key ":0" is listed as "r1", while "r2|:1" stays
   * "r2|:1". With several default matches, the last one found ends up first.
   */
  public static List listTerminalNames(OCFClientHandle client) throws Exception {
    List list = new ArrayList();
    String display = client.getDisplay();
    String filterKey = client.getFilterKey();
    long uid = client.getUID();
    String defaultReader = null;
    try {
      // If reading the property throws, the empty string is used instead of letting the exception
      // escape.
      defaultReader = OCFUtils.getProperty("ocf.client.default.defaultreader", null);
    } catch (Exception e) {
      defaultReader = "";
    }

    Enumeration e = cardTerminalRegistry.getCardTerminals();
    while (e.hasMoreElements()) {
      CardTerminal ct = (CardTerminal) e.nextElement();
      String rawname_filterKey = ct.getFilterKey();
      String rawname = ct.getName();
      String oldName = rawname;
      // Strips only a trailing "|" followed by this terminal's own filter key; other names are
      // kept whole.
      if (oldName.endsWith("|" + rawname_filterKey)) {
        oldName = oldName.substring(0, oldName.lastIndexOf("|"));
      }

      boolean everything = filterKey.equals(":*");

      boolean nameMatch = filterKey.equals(rawname_filterKey);
      if (everything) {
        nameMatch = nameMatch || display.equals(rawname_filterKey);
      }

      if (nameMatch) {
        if (isTerminalAccessable(ct, uid)) {
          if (oldName.equals(defaultReader))
            list.add(0, oldName);
          else
            list.add(oldName);
        }
      } else if (everything) {
        if (isTerminalAccessable(ct, uid)) {
          // The default test uses the stripped name, but the full registered name is what gets
          // added.
          if (oldName.equals(defaultReader))
            list.add(0, rawname);
          else
            list.add(rawname);
        }
      }
    }
    return list;

  } // listTerminalNames

  /**
   * True when the registry enumerates no factories.
   */
  public static boolean noCardsConfig() {
    return !cardServiceRegistry.getCardServiceFactories().hasMoreElements();
  }

  public static boolean noReadersConfig() {
    return !cardTerminalRegistry.getCardTerminals().hasMoreElements();
  }

  /**
   * The handle is closed before removal; if close throws, the entry stays in the table.
   */
  public static synchronized void removeClientHandle(OCFClientHandle ch) throws Exception {

    ch.close();
    clientHandles.remove(new Long(ch.getValue()));
  }

  /**
   * Removes the handle for a reader name from both tables and closes it, all under cardTableLock;
   * returns the closed handle, or null if none was registered.
   */
  public static OCFCardHandle removeHandle(String rtname) {

    debug("removeHandle", "checking available handle for " + rtname);
    OCFCardHandle handle = null;

    synchronized (cardTableLock) {
      handle = (OCFCardHandle) cardHandlesByReaderName.remove(rtname);
      if (handle != null) {
        debug("removeHandle", handle.toString());
        cardHandles.remove(new Long(handle.getHandle()));
        handle.close();
      } else {
        debug("removeHandle", "Handle not found for " + rtname);
        return null;
      }
    }

    return handle;
  }

  /**
   * Removes every matching pair; the index steps back after each removal so the element shifted
   * into slot i is checked too.
   */
  public static void removePair(OCFClientHandle c, OCFCardHandle ch) {

    for (int i = 0; i < pairs.size(); i++) {
      OCFPair p = (OCFPair) pairs.elementAt(i);
      if (p.getClientHandle().equals(c) && p.getCardHandle().equals(ch))
        pairs.remove(i--);
    }
  }

  /**
   * Shuts down the framework; the registries and handle tables here are not cleared.
   */
  public static void shutdownOCF() throws Exception {
    SmartCard.shutdown();
  }

  private static class ATRPropertyChangeListener implements PropertyChangeListener {

    private void debug(String method, String message) {
      try {
        OCFDebug.debugln("ATRPropertyChangeListener : <" + method + "> " + message);
      } catch (Exception e) {
        // do nothing
      }
    } // debug

    /**
     * Reacts only to names of the form prefix + service + ".ATR"; for prefix + "myService.ATR" the
     * service name is "myService".
     */
    public void propertyChange(PropertyChangeEvent evt) {
      String prefix = OCFConstants.OCF_SERVER_PROPERTY_PREFIX;
      String suffix = ".ATR";
      int prefixlen = prefix.length();
      int suffixlen = suffix.length();

      String eventname = evt.getPropertyName();
      if (eventname.startsWith(prefix) && eventname.endsWith(suffix)) {
        String serviceName = eventname.substring(prefixlen, eventname.length() - suffixlen);
        debug("propertyChange", "ATR for " + serviceName + " changed");
        OCFServer.updateCardHandles(serviceName);
      }
    }
  } // ATRPropertyChangeListener

  /**
   * Rebinds each card handle still bound to the unknown-card factory whose card ID the named
   * factory now knows; handles bound to other factories are left alone, and an unknown service
   * name changes nothing.
   */
  private static void updateCardHandles(String serviceName) {
    // The count is used only in the debug line.
    int numHandles = cardHandles.size();
    debug("updateCardHandles", numHandles + " handles");

    CardServiceFactory csf = cardServiceRegistry.getCardServiceFactory(serviceName);
    if (csf == null) {
      debug("updateCardHandles", "CardServiceFactory not found: " + serviceName);
      return;
    }

    Enumeration cardHandlesEnum = cardHandles.elements();
    while (cardHandlesEnum.hasMoreElements()) {
      OCFCardHandle chandle = (OCFCardHandle) cardHandlesEnum.nextElement();
      String currentCardServiceFactoryName = chandle.getCardName();
      debug("updateCardHandles", "current name = " + currentCardServiceFactoryName);
      if (unknownCardServiceFactory.getName().equals(currentCardServiceFactoryName)) {
        CardID cardID = chandle.getCardID();
        if (csf.knows(cardID)) {
          chandle.setCardServiceFactory(csf);
        }
      }
    }
  } // updateCardHandles

} // OCFServer
