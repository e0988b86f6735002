/* Stand-in for the game's Model: a root part and all parts, reset to their rest pose by setupAnim. */
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    private final ModelPart root = new ModelPart(0.0F, 0.0F, 0.0F);

    public final ModelPart root() {
        return root;
    }

    public abstract List<ModelPart> allParts();

    public void setupAnim(S state) {
        allParts().forEach(ModelPart::resetPose);
    }
}
