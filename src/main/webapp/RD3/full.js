// Plain RD3 client: sends the start message and shows the forms of the <rd3> reply with their
// panels as tables.
var RD3Num = 0;
function RD3Send(msgs) {
  var x = new XMLHttpRequest();
  x.open("POST", "?WCI=RD3", true);
  x.setRequestHeader("Content-Type", "application/xml");
  x.onload = function () { if (x.responseXML) RD3Show(x.responseXML); };
  x.send("<root num=\"" + (++RD3Num) + "\">" + msgs + "</root>");
}
function InitRD3() { RD3Send("<start/>"); }
function RD3Show(doc) {
  var frms = doc.getElementsByTagName("frm");
  if (frms.length == 0) return;
  var d = document.getElementById("desktop");
  d.innerHTML = "";
  for (var i = 0; i < frms.length; i++) {
    var f = frms[i], fd = document.createElement("div");
    fd.className = "frm";
    fd.innerHTML = "<h2></h2>";
    fd.firstChild.textContent = f.getAttribute("cap");
    var pans = f.getElementsByTagName("pan");
    for (var j = 0; j < pans.length; j++) fd.appendChild(RD3Panel(pans[j]));
    d.appendChild(fd);
  }
}
function RD3Panel(p) {
  var t = document.createElement("table"), flds = p.getElementsByTagName("fld");
  var h = t.insertRow(-1);
  for (var k = 0; k < flds.length; k++) h.insertCell(-1).outerHTML = "<th>" + flds[k].getAttribute("cap") + "</th>";
  var vals = flds.length > 0 ? flds[0].getElementsByTagName("val") : [];
  for (var r = 0; r < vals.length; r++) {
    var row = t.insertRow(-1);
    for (var k = 0; k < flds.length; k++) row.insertCell(-1).textContent = flds[k].getElementsByTagName("val")[r].getAttribute("v");
  }
  var dv = document.createElement("div");
  dv.className = "pan";
  dv.appendChild(t);
  return dv;
}
