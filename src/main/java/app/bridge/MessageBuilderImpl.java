/*
 * Writes DrmConfig fields through the inherited builder. Every setter calls ensureMutable before
 * casting builder to DrmConfig and passing its argument to a static DrmConfig setter.
 */
package app.bridge;

public final class MessageBuilderImpl extends MessageBuilderBase
{
    public MessageBuilderImpl(BuilderContext context) {
        super(context);
    }

    public final void setPayload(FormatOption value) {
        ensureMutable();
        DrmConfig.setFormat((DrmConfig) builder, value);
    }

    public final void setName(String name) {
        ensureMutable();
        DrmConfig.setKeyId((DrmConfig) builder, name);
    }

    public final void setBytes(ByteString value)
    {
        ensureMutable();
        DrmConfig.setPssh((DrmConfig) builder, value);
    }
}
