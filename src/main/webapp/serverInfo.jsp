<h2>Server information</h2><table border="1"><tr><td>Port</td><td>${port}</td></tr>
<% java.util.Map info = (java.util.Map) request.getAttribute("serverInfo"); for (Object k : info.keySet()) { %><tr><td><%= k %></td><td><%= info.get(k) %></td></tr><% } %>
</table><p><a href="menu.jsp">Menu</a></p>
