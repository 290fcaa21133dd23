/* A repair of Alpha that also names the final factor Gamma. */
Activity RepairFinal {
  desc "Repair next to a final factor";
}

ControlLoop cell for RepairFinal {
  mode stop type MITIGATE update "(speed'=0)";
  mode go type RESUME update "(speed'=1)";
}

HazardModel {
  Alpha desc "first" mitigatedBy(.stop) resumedBy(.go) offRepair(Gamma);
  Gamma desc "worn out" final;
}
