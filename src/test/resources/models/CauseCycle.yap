/* Two factors that cause each other, one of them a mishap. */
Activity CauseCycle {
  desc "Causes in a cycle";
}

ControlLoop cell for CauseCycle {
  mode stop type MITIGATE update "(speed'=0)";
  mode go type RESUME update "(speed'=1)";
}

HazardModel {
  Alpha desc "first" causes(Beta) mitigatedBy(.stop) resumedBy(.go) mishap;
  Beta desc "second" causes(Alpha) mitigatedBy(.stop) resumedBy(.go);
}
