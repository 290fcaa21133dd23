package yap.model.graph;

import yap.model.patterns.ItemType;

/**
 * Control loop made of a plant and a controller place.
 */
public final class PlantSystem extends Place {
    public PlantSystem(String name) {
        super(name);
    }

    @Override
    public final void setName(String name) {
        super.setName(name);
    }

    /**
     * Creates the plant and controller places and the transition function linking them.
     */
    public final void build() {
        Place plant = new Place(this.getName() + "_plant");
        Place controller = new Place(this.getName() + "_controller");
        plant.setType(ItemType.PLANT);
        controller.setType(ItemType.CONTROLLER);
        this.addChild(plant);
        this.addChild(controller);
        this.addProperty(new Value("u"));
        Value x = new Value("x");
        this.addProperty(x);
        // The plant inputs hold whatever collectAttributes(true) returns once u and x have been
        // added, so the order of these steps matters.
        AttributeMap plantInputs = new AttributeMap("plantinputs", this.collectAttributes(true));
        AttributeMap plantOutputs;
        (plantOutputs = new AttributeMap("plantoutputs")).putAttribute(x.getName(), x);
        // The arc is attached to the plant place and points at the controller place.
        plant.addArc(new ArcFunction(this, "f", controller, plantInputs, plantOutputs));
    }
}
