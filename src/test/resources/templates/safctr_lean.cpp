// Lean safety controller of the welding cell, filled in by YAP.
#include <cstdio>

//<%YAP#ENUMS%>

class SafCtr {
public:
    bool changed;
    bool isNull;

//<%YAP#MONCTRVARS%>

//<%YAP#INTVARS%>

//<%YAP#INITIALISER-CALL%>

//<%YAP#INITIALISER%>

//<%YAP#COMPLEX-EVENT-LIST%>

//<%YAP#CALLBACKS%>

    void cycle() {
//<%YAP#EVENT-DISPATCHER%>
    }
};
