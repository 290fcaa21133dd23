/* Two factors: Beta requires Alpha. */
Activity Pair {
  desc "Two factors";
}

ControlLoop cell for Pair {
  mode stop type MITIGATE update "(speed'=0)";
  mode go type RESUME update "(speed'=1)";
}

HazardModel {
  Alpha desc "first" mitigatedBy(.stop) resumedBy(.go);
  Beta desc "second" requires(Alpha) mitigatedBy(.stop) resumedBy(.go);
}
