/* A model that requires a later version of YAP. */
settings {
  requiredVersion = "0.9";
}

Activity Newer {
  desc "Needs YAP 0.9";
}

HazardModel {
  HRclose desc "human close to robot" prob = 0.3;
}
