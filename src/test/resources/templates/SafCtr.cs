// Safety controller of the welding cell, filled in by YAP.
using UnityEngine;

namespace Welding {
//<%YAP#ENUMS%>

    public class SafCtr : SafetyController {
//<%YAP#CHANNELS-IN%>
//<%YAP#CHANNELS-OUT%>

//<%YAP#MONCTRVARS%>

//<%YAP#INTVARS%>

        public void Start() {
//<%YAP#ATOMIC-EVENT-SUBSCRIPTIONS%>
//<%YAP#INITIALISER-CALL%>
        }

//<%YAP#INITIALISER%>

//<%YAP#HELPERS%>

//<%YAP#ATOMIC-EVENT-LIST%>

//<%YAP#EVENT-DISPATCHER%>

//<%YAP#COMPLEX-EVENT-LIST%>

//<%YAP#CALLBACKS%>
    }
}
