/* An activity without risk factors. */
Activity Empty {
  desc "Nothing can go wrong here";
}
