/*
 * Holds one device record and carries it between Android components as a Parcelable. writeToParcel
 * writes the runtime class name and then the base fields in a fixed order. CREATOR reads that
 * name, builds that class reflectively, and reads the fields back in the same order. The two
 * methods must change together, because adding, removing or reordering a field on one side shifts
 * every later read on the other.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A POS device known to the sync server (nodeType "LN" local websocket, "RN" socket.io).
 * state: 1 = deactivation requested, 2 = device finished syncing.
 */
public class ClientSocketData implements Parcelable {
    protected int localDbId;
    protected String deviceId;
    protected String userName;
    protected boolean connected;
    protected long connectedTime;
    protected long createdTime;
    protected long disConnectedTime;
    protected String nodeType;
    /**
     * Private, unlike the protected fields above, so subclasses reach it only through getState and
     * setState; CREATOR can still assign it directly because it is nested in this class.
     */
    private int state;

    public ClientSocketData() {
    }

    public int getLocalDbId() { return localDbId; }
    public void setLocalDbId(int localDbId) { this.localDbId = localDbId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
    public long getConnectedTime() { return connectedTime; }
    public void setConnectedTime(long connectedTime) { this.connectedTime = connectedTime; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public long getDisConnectedTime() { return disConnectedTime; }
    public void setDisConnectedTime(long disConnectedTime) { this.disConnectedTime = disConnectedTime; }
    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /** Writes the runtime class first, so CREATOR rebuilds a subclass (ClientSocketDataExt) as such. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeInt(localDbId);
        dest.writeString(deviceId);
        dest.writeString(userName);
        // Stored as 1 or 0; the read side treats any nonzero int as true.
        dest.writeInt(connected ? 1 : 0);
        dest.writeLong(connectedTime);
        dest.writeLong(createdTime);
        dest.writeLong(disConnectedTime);
        dest.writeString(nodeType);
        dest.writeInt(state);
    }

    /** Subclasses inherit it; they need a public no-arg constructor. Their own fields start empty. */
    public static final Creator<ClientSocketData> CREATOR = new Creator<ClientSocketData>() {
        @Override
        public ClientSocketData createFromParcel(Parcel in) {
            ClientSocketData data;
            try {
                // Class.forName, getConstructor and newInstance throw ReflectiveOperationException
                // subclasses when the name is unknown, there is no public no-arg constructor, the
                // class is abstract or the constructor throws. Those cases become
                // BadParcelableException. A name of a class outside this hierarchy is constructed
                // and then fails the cast with ClassCastException.
                data = (ClientSocketData) Class.forName(in.readString()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new BadParcelableException(e);
            }
            // These reads mirror writeToParcel one for one, starting right after the class name.
            data.localDbId = in.readInt();
            data.deviceId = in.readString();
            data.userName = in.readString();
            data.connected = in.readInt() != 0;
            data.connectedTime = in.readLong();
            data.createdTime = in.readLong();
            data.disConnectedTime = in.readLong();
            data.nodeType = in.readString();
            data.state = in.readInt();
            return data;
        }

        @Override
        public ClientSocketData[] newArray(int size) {
            return new ClientSocketData[size];
        }
    };
}
