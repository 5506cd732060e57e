/*
 * Builds a mode-1 stage chain of three stages added in order.
 */
package app.bridge;

public final class DefaultStageChain extends StageChainBase {
    public DefaultStageChain() {
        setMode(1);
        addStage(new IntStage(2));
        addStage(new DefaultStage());
        addStage(new IntStage(1));
    }
}
