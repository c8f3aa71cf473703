// The discussion page's script: shows each post's date, and posts the user's text to the server,
// then tells the app through tc-changed:// (sending), tc-posted:// or tc-failed://.
document.addEventListener("DOMContentLoaded", function () {
  var times = document.getElementsByTagName("time");
  for (var i = 0; i < times.length; i++) {
    times[i].textContent = new Date(1000 * times[i].getAttribute("data-s")).toLocaleString();
  }
});

function postDiscussion(form) {
  var body = document.body, text = form.text.value.trim();
  if (!text) return false;
  window.location.href = "tc-changed://";
  var request = new XMLHttpRequest();
  request.open("POST", body.getAttribute("data-post"));
  request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
  request.onload = function () {
    window.location.href = request.status == 200 && request.responseText == "OK" ? "tc-posted://" : "tc-failed://";
  };
  request.onerror = function () { window.location.href = "tc-failed://"; };
  request.send("wordId=" + encodeURIComponent(body.getAttribute("data-word")) + "&tcLanguage=" + encodeURIComponent(body.getAttribute("data-language"))
    + "&userId=" + encodeURIComponent(body.getAttribute("data-user")) + "&text=" + encodeURIComponent(text));
  return false;
}
