/* A model with an unknown item role. */
Activity Broken {
  desc "An item of an unknown kind";
}

ControlLoop cell for Broken {
  item wand type WIZARD;
}
