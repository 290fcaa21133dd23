/* Clamping the part, included into the welding activity. */
HazardModel {
  CLfail desc "clamp opens" causes(WPburn) mitigatedBy(.stop) resumedBy(.resume) prob = 0.05;
}
