/*
 * Persists android.os.Message objects in a one-column SQLite table and reads them back in batches
 * keyed by rowid. store writes each message as Base64 text of a 4-byte little-endian type id
 * followed by the protobuf bytes of m.obj. loadBatch decodes the oldest rows back into Messages
 * aimed at the handler, deletes rows that fail to decode, and returns the rest keyed by rowid.
 * Callers pass those rowids to remove to delete the rows, so a rowid is the handle for a cached
 * message.
 */
package net.pelvevik.androidcolocator.server;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.squareup.wire.Wire;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.androidcolocator.common.Logger;
import net.pelvevik.androidcolocator.common.MessageType;
import net.pelvevik.androidcolocator.messaging.AliasMessage;
import net.pelvevik.androidcolocator.messaging.Bluetooth;
import net.pelvevik.androidcolocator.messaging.Capability;
import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.EddystoneBeacon;
import net.pelvevik.androidcolocator.messaging.IBeacon;
import net.pelvevik.androidcolocator.messaging.LocationMessage;
import net.pelvevik.androidcolocator.messaging.MarkerMessage;
import net.pelvevik.androidcolocator.messaging.UserInputLocationMessage;
import net.pelvevik.androidcolocator.messaging.WifiMessage;
import net.pelvevik.androidcolocator.messaging.WifiRTTMessage;

final class MessageCache {

  /**
   * Set as the target of every Message that decode rebuilds.
   */
  private final Handler handler;
  private final SQLiteDatabase database;

  MessageCache(Context context, Handler handler) {
    Logger.log();
    this.handler = handler;

    final String tableName = "SingleMessageStore";

    // The table is created only if missing, and its single column holds Base64 text, not raw
    // bytes.
    database = context.openOrCreateDatabase("coloDatabase", Context.MODE_PRIVATE, null);
    database
        .execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(Message NVARCHAR);");
  }

  /**
   * Returns null for empty input, for a type the switch does not handle, and for any exception
   * during parsing. loadBatch treats that null as a reason to delete the row.
   */
  private Message decode(byte[] encodedMessage) {
    try {
      if (encodedMessage.length != 0) {
        final Wire wire = new Wire();

        // For input shorter than 4 bytes, copyOfRange pads with zeros, and the later
        // copyOfRange(…, 4, length) throws, which the catch turns into null.
        final ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(encodedMessage, 0, 4));
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order means the leading bytes 05 00 00 00 are read as id 5.
        final MessageType type = MessageType.fromId(buf.getInt());
        encodedMessage = Arrays.copyOfRange(encodedMessage, 4, encodedMessage.length);
        Object o;

        switch (type) {
          case LOCATION:
            o = wire.parseFrom(encodedMessage, LocationMessage.class);
            break;
          case BLUETOOTH:
            o = wire.parseFrom(encodedMessage, Bluetooth.class);
            break;
          case WIFI:
            o = wire.parseFrom(encodedMessage, WifiMessage.class);
            break;
          case CLIENT:
            o = wire.parseFrom(encodedMessage, ClientMessage.class);
            break;
          case CAPABILITY:
            o = wire.parseFrom(encodedMessage, Capability.class);
            break;
          case IBEACON:
            o = wire.parseFrom(encodedMessage, IBeacon.class);
            break;
          case MARKER:
            o = wire.parseFrom(encodedMessage, MarkerMessage.class);
            break;
          case ALIAS:
            o = wire.parseFrom(encodedMessage, AliasMessage.class);
            break;
          case USER_LOCATION:
            o = wire.parseFrom(encodedMessage, UserInputLocationMessage.class);
            break;
          case WIFI_RTT:
            o = wire.parseFrom(encodedMessage, WifiRTTMessage.class);
            break;
          case EDDYSTONE:
            o = wire.parseFrom(encodedMessage, EddystoneBeacon.class);
            break;
          default:
            return null;
        }

        // Rebuilt from the message pool with what set to the type id and obj set to the parsed
        // protobuf, which mirrors what encode reads.
        return Message.obtain(handler, type.id, o);
      }
    } catch (Exception e) {
      Logger.logError();
    }

    return null;
  }

  /**
   * Inverse of decode. It returns an empty array when the type is not in the switch, when the
   * payload serialises to nothing, or when an exception occurs.
   */
  private static byte[] encode(Message m) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      MessageType type = MessageType.fromId(m.what);
      byte[] message = new byte[0];

      switch (type) {
        case LOCATION:
          message = ((LocationMessage) m.obj).toByteArray();
          break;
        case BLUETOOTH:
          message = ((Bluetooth) m.obj).toByteArray();
          break;
        case WIFI:
          message = ((WifiMessage) m.obj).toByteArray();
          break;
        case CLIENT:
          message = ((ClientMessage) m.obj).toByteArray();
          break;
        case CAPABILITY:
          message = ((Capability) m.obj).toByteArray();
          break;
        case IBEACON:
          message = ((IBeacon) m.obj).toByteArray();
          break;
        case MARKER:
          message = ((MarkerMessage) m.obj).toByteArray();
          break;
        case ALIAS:
          message = ((AliasMessage) m.obj).toByteArray();
          break;
        case USER_LOCATION:
          message = ((UserInputLocationMessage) m.obj).toByteArray();
          break;
        case WIFI_RTT:
          message = ((WifiRTTMessage) m.obj).toByteArray();
          break;
        case EDDYSTONE:
          message = ((EddystoneBeacon) m.obj).toByteArray();
          break;
      }

      // An empty payload also drops the type header. The row stored for it is an empty string,
      // which decode rejects and loadBatch then deletes.
      if (message.length != 0) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(type.id);
        baos.write(buf.array());
        baos.write(message);
      }

      return baos.toByteArray();
    } catch (Exception e) {
      Logger.logError();
    }
    return new byte[0];
  }

  /**
   * Takes the smallest rowid and caps the upper bound at that rowid plus 100, with both ends
   * inclusive. For example, with rowids 7 to 500 the query is "between 7 AND 107", which returns
   * at most 101 rows, and fewer where rows are missing. An empty table returns an empty map.
   */
  final Map<Integer, Message> loadBatch() {
    final int miniBatchSize = 100; // Limit batch return size
    final Map<Integer, Message> batch = new HashMap<>();

    Cursor sizeCursor = null;
    Cursor minimumRowIdCursor = null;
    Cursor maximumRowIdCursor = null;
    Cursor messageCursor = null;
    try {
      sizeCursor = database.rawQuery("Select count(*) from SingleMessageStore",
          null);
      sizeCursor.moveToFirst();
      int rows = sizeCursor.getInt(0);
      Logger.log();
      if (rows > 0) {

        minimumRowIdCursor = database.rawQuery(
            "Select rowid FROM SingleMessageStore ORDER BY rowid LIMIT 1", null);
        minimumRowIdCursor.moveToFirst();
        int minimumRowId = minimumRowIdCursor.getInt(0);
        Logger.log();
        // Closed early here; the finally block skips cursors that are already closed.
        minimumRowIdCursor.close();

        maximumRowIdCursor = database.rawQuery(
            "Select rowid FROM SingleMessageStore ORDER BY rowid DESC LIMIT 1", null);
        maximumRowIdCursor.moveToFirst();
        int maximumRowId = maximumRowIdCursor.getInt(0);
        Logger.log();

        if (minimumRowId + miniBatchSize <= maximumRowId) {
          maximumRowId = minimumRowId + miniBatchSize;
        }
        maximumRowIdCursor.close();

        messageCursor = database.rawQuery(
            "Select rowid, Message from SingleMessageStore where rowid between " +
                minimumRowId + " AND " + (maximumRowId), null);

        // Rows deleted earlier leave gaps in the rowid range, so the cursor's own count is read.
        int returnedRows = messageCursor.getCount();
        messageCursor.moveToFirst();
        final List<Integer> undecodableIds = new ArrayList<>();
        for (int index = 0; index < returnedRows; index++) {
          // The rowid becomes the batch key the caller later hands to remove.
          final int returnId = messageCursor.getInt(0);
          final Message message = decode(
              Base64.decode(messageCursor.getString(1), Base64.NO_WRAP));
          if (message == null) {
            undecodableIds.add(returnId);
          } else {
            batch.put(returnId, message);
          }
          messageCursor.moveToNext();
        }

        // Remove stored messages that could not be decoded
        remove(undecodableIds);
      }
    } catch (Exception e) {
      Logger.logError();
    } finally {
      if (sizeCursor != null && !sizeCursor.isClosed()) {
        sizeCursor.close();
      }
      if (minimumRowIdCursor != null && !minimumRowIdCursor.isClosed()) {
        minimumRowIdCursor.close();
      }
      if (maximumRowIdCursor != null && !maximumRowIdCursor.isClosed()) {
        maximumRowIdCursor.close();
      }
      if (messageCursor != null && !messageCursor.isClosed()) {
        messageCursor.close();
      }
    }
    Logger.log();
    return batch;
  } // Get a map of up to batch size messages

  //Serialise the message and store it in a SQL lite table
  final void store(Message m) {
    try {
      database.execSQL("INSERT INTO SingleMessageStore(Message) VALUES('" + Base64
          .encodeToString(encode(m), Base64.NO_WRAP) + "');");
    } catch (Exception e) {
      Logger.logError();
    }
  }

  // Given a list of ids remove the corresponding messages stored in the SQL lite database
  final void remove(List<Integer> messageIds) {
    if (!messageIds.isEmpty()) {
      String rowIdInformation = "";
      for (Integer messageId : messageIds) {
        rowIdInformation = rowIdInformation + " rowid=" + messageId + " OR";
      }
      rowIdInformation = rowIdInformation.substring(0, rowIdInformation.length() - 2);
      Logger.log();
      String removeString = "DELETE FROM SingleMessageStore WHERE" + rowIdInformation + ";";
      database.execSQL(removeString);
    }
  }
}
