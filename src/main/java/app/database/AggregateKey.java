/*
 * Builds a key for a stored aggregate from a user, a creator id, a type and a bottom time derived
 * from the timestamp, so that many timestamps map to one key. Both constructors set the fields and
 * then call computeBottomTime, which equals, hashCode and toServerMessage all depend on. The raw
 * timestamp plays no part in equality or hashing.
 */
package app.database;

import java.util.Objects;

import galsavan.voyolibrary.BasicIdentifier;
import galsavan.voyolibrary.Enumerations.AggregateType;
import galsavan.voyolibrary.Server.ServerMessage;

public class AggregateKey
{
    public int userId;
    public int creatorId;
    /**
     * Derived from timestamp and type by computeBottomTime; it must be recomputed whenever either
     * public field changes, or equality and hashing go stale.
     */
    public long bottomTime;
    public int type;
    public long timestamp;

    public AggregateKey(int userId, int creatorId, long timestamp, int voyoType)
    {
        this.userId = userId;
        this.creatorId = creatorId;
        this.timestamp = timestamp;
        this.type = voyoType;

        computeBottomTime();
    }

    public AggregateKey(int userId, BasicIdentifier obj, long timestamp, AggregateType objectType)
    {
        this.userId = userId;
        this.creatorId = obj.getId();
        // The type id comes from the enumeration, looked up by the object's own type.
        this.type = objectType.getID(obj.getType());
        this.timestamp = timestamp;

        computeBottomTime();
    }

    /**
     * For example timestamp 172805 gives 172805 % 86400 = 5 and a bottom time of 172800; Java's
     * remainder keeps the sign, so a negative timestamp rounds toward zero.
     */
    public final void computeBottomTime()
    {
        // Round the timestamp down to a multiple of 86400.
        bottomTime = timestamp - (timestamp % 86400L);

        // Keys whose low six type bits equal 4 are all saved under a bottom time of zero.
        if ( (type & 0b00111111) == 4)
        {
            // Type 68 is 0b1000100; masked with 0b111111 it gives 4, so its bottom time becomes 0.
            bottomTime = 0;
        }
    }

    public ServerMessage toServerMessage()
    {
        ServerMessage result = new ServerMessage();
        // Only type, creatorId and bottomTime are written; userId and the raw timestamp are not
        // sent.
        result.appendMessageArray(type);
        result.appendFour(creatorId);
        result.appendEight(bottomTime);
        result.addEscapeValue(0x90, 0x30);

        return result;
    }

    @Override
    public boolean equals(Object otherKey)
    {
        if (!(otherKey instanceof AggregateKey))
        {
            return false;
        }

        AggregateKey other = (AggregateKey)otherKey;

        return other.userId == this.userId &&
                other.type == this.type &&
                other.creatorId == this.creatorId &&
                other.bottomTime == this.bottomTime;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(userId, creatorId, type, bottomTime);
    }

    @Override
    public String toString()
    {
        return AggregateKey.class.getSimpleName() + " {" +
                "userID=" + userId +
                ", type=" + type +
                ", creatorID=" + creatorId +
                ", bottomTime=" + bottomTime +
                ", iHC=" + Integer.toHexString(System.identityHashCode(this)) +
                '}';
    }
}
